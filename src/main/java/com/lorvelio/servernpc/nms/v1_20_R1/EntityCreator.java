/*
 * Version-bound factory and packet sender for v1_20_R1. It builds Person, Mob and ArmorStand
 * wrappers and sends raw NMS packets through each player's connection. It also applies head
 * textures through the v1_20_R1 PacketHelper. The constructor creates the single packet listener
 * and registers it with Bukkit under the given plugin, before any entity is created.
 */
package com.lorvelio.servernpc.nms.v1_20_R1;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.nms.IEntityCreator;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.npcapi.nms.entities.IMob;
import com.lorvelio.npcapi.nms.entities.IPerson;
import com.lorvelio.npcapi.nms.packet.PacketListener;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_20_R1.entities.ArmorStand;
import com.lorvelio.servernpc.nms.v1_20_R1.entities.Mob;
import com.lorvelio.servernpc.nms.v1_20_R1.entities.Person;
import com.lorvelio.servernpc.nms.v1_20_R1.listener.SnakePacketListener;
import com.lorvelio.servernpc.nms.v1_20_R1.utility.PacketHelper;
import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class EntityCreator implements IEntityCreator {

    /**
     * Created once per EntityCreator and returned by getPacketHelper.
     */
    private final PacketListener packetListener;

    public EntityCreator(IServerNPC main) {
        this.packetListener = new SnakePacketListener(main);
        Bukkit.getPluginManager().registerEvents(this.packetListener, main);
    }

    @Override
    public IPerson createPerson(NPCSettings settings, @Nullable SkinData skinData, int entityId) {
        return new Person(settings, skinData, entityId);
    }

    @Override
    public IMob createMob(NPCSettings npcSettings, EntityType entityType) {
        return new Mob(npcSettings, entityType);
    }

    @Override
    public IArmorStand createArmorStand(Location location) {
        return new ArmorStand(location);
    }

    @Override
    public void sendPacket(Player player, Object... objects) {
        // An empty packet list is rejected with an exception instead of being silently ignored.
        if (objects.length == 0) throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");

        // Each argument is cast to Packet, so a non-packet object throws ClassCastException
        // partway through the loop.
        for (Object object : objects) {
            ((CraftPlayer) player).getHandle().c.a((Packet<?>) object);
        }
    }

    @Override
    public void broadcastPacket(Object... objects) {
        // This return comes before the length check, so an empty call with nobody online does not
        // throw.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;
        if (objects.length == 0) throw new ArrayIndexOutOfBoundsException("Please send a minimum of one packet");

        // Every packet goes to every online player in argument order; for example, 3 players and 2
        // packets give 6 sends.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            for (Object object : objects) {
                ((CraftPlayer) onlinePlayer).getHandle().c.a((Packet<?>) object);
            }
        }
    }

    @Override
    public PacketListener getPacketHelper() {
        // Returns the listener built in the constructor.
        return this.packetListener;
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, String skinValue) {
        return PacketHelper.setItemProfileSkin(itemStack, skinValue);
    }

    @Override
    public ItemStack setHeadTexture(ItemStack itemStack, GameProfile gameProfile) {
        return PacketHelper.setItemProfileSkin(itemStack, gameProfile);
    }
}
