/*
 * The adapter for one server version, loaded by reflection from the version's package. It builds
 * the player, mob and armour-stand entities, sends packets to one player or broadcasts them, and
 * puts a texture on a head item from either a texture string or a whole profile.
 */
package com.lorvelio.npcapi.nms;

import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The adapter for one server version: it builds the NPC entities and sends their packets.
 */
public interface IEntityCreator {

    /**
     * Skin data may be null, and the caller supplies the entity id.
     */
    IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int entityID);

    IMob createMob(NPCSettings settings, EntityType type);

    IArmorStand createArmorStand(Location location);

    void sendPacket(Player player, Object... packets);

    void broadcastPacket(Object... packets);

    PacketListener getPacketHelper();

    ItemStack setHeadTexture(ItemStack itemStack, String texture);

    ItemStack setHeadTexture(ItemStack itemStack, GameProfile gameProfile);
}
