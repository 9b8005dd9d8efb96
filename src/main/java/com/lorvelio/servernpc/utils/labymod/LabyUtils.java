/*
 * Sends one player a LabyMod server message on the emote_api channel, with a one-element array
 * that pairs a target UUID with the emote's id.
 */
package com.lorvelio.servernpc.utils.labymod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.labymod.serverapi.bukkit.LabyModPlugin;

import org.bukkit.entity.Player;

public class LabyUtils {

    public void sendEmote(LabyEmotes emotes, Player player, UUID uuid) {
        JsonArray array = new JsonArray();
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid.toString());
        data.addProperty("emote_id", emotes.getEmoteID());
        array.add(data);
        LabyModPlugin.getInstance().sendServerMessage(player, "emote_api", array);
    }

}
