package com.lorvelio.npcapi.reflection;

import com.lorvelio.npcapi.skins.SkinData;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

/**
 * Builds the player profiles that NPCs are shown with.
 */
public class Reflection {

    /**
     * A profile carrying the skin as its "textures" property; without skin data, or with an empty
     * one, the profile has no skin.
     */
    public static GameProfile createGameProfile(UUID uuid, String name, SkinData skinData) {
        GameProfile profile = new GameProfile(uuid, name);
        // Only a missing value leaves the profile bare. A null signature still adds the property.
        if (skinData != null && skinData.getValue() != null) {
            profile.getProperties().put("textures", new Property("textures", skinData.getValue(), skinData.getSignature()));
        }
        return profile;
    }

    /**
     * A profile with the NPC's id and name wearing another profile's skin.
     */
    public static GameProfile cloneProfile(UUID uuid, String name, GameProfile source) {
        GameProfile profile = new GameProfile(uuid, name);
        // This copies every textures property of the source. A source without one gives a profile
        // with no skin.
        profile.getProperties().putAll("textures", source.getProperties().get("textures"));
        return profile;
    }
}
