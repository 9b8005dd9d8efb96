/*
 * Hooks into SPacketListener to act on packets that concern NPCs which the given player currently
 * renders. Incoming entity-use packets are decoded into an entity id and an action, matched to an
 * NPC by getSnakeNPC, and turned into an NPCInteractEvent run through the server scheduler, with
 * the delay set blocking repeat clicks. Outgoing look and head-rotation packets for NPCs with
 * look-close enabled are replaced by ones facing the viewer, with angles from calculateView.
 * Outgoing player-info packets with action a get the NPC's profile rebuilt with either the
 * viewer's own skin or one supplied through NPCSkinRequestEvent.
 */
package com.lorvelio.servernpc.nms.v1_18_R2.listener;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_18_R2.task.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_18_R2.utility.SPacketListener;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.world.level.EnumGamemode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class SnakePacketListener extends SPacketListener {

    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * A player's UUID is added when a click is scheduled, and further clicks from that player are
     * ignored while it stays. Entries are never removed here; outside code reaches the set only
     * through getDelay.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());
    /**
     * Loaded by name once; if the class is missing, the constructor fails with a RuntimeException
     * wrapping the lookup error.
     */
    private final Class actionClass;

    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();
        try {
            actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity$b");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        // A null or offline player ends the hook before any decoding, as does any packet that is
        // not an entity-use packet; this hook returns null in every case.
        if (player == null || !player.isOnline()) return null;

        if (packet instanceof PacketPlayInUseEntity) {
            final PacketPlayInUseEntity packetEntity = (PacketPlayInUseEntity) packet;

            // Re-serialize the packet to read the target entity id and the action type
            PacketDataSerializer serial = new PacketDataSerializer(Unpooled.buffer());
            packetEntity.a(serial);
            int entityId = serial.j();
            // The action is read with the loaded class and turned into its string form;
            // handleInteractPacket treats only "ATTACK" as a left click.
            String action = serial.a(actionClass).toString();
            // The buffer is released once both values are read, before the handler runs.
            serial.release();
            handleInteractPacket(player, entityId, action);
        }
        return null;
    }

    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {
        if (player == null || !player.isOnline()) return null;

        // Entity Look
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook packetEntityLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;

                PacketDataSerializer serial = new PacketDataSerializer(Unpooled.buffer());
                packetEntityLook.a(serial);
                int entityId = serial.j();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                serial.skipBytes(2);
                // The on-ground flag is kept so that the replacement look packet carries the same
                // value as the original.
                boolean onGround = serial.readBoolean();
                serial.release();

                SnakeNPC npc = this.getSnakeNPC(player, entityId);

                // Look packets for entities that are not NPCs, or for NPCs without look-close, are
                // left alone; a failure while decoding is printed and the hook also returns null.
                if (npc == null || !npc.getSettings().getLookSettings().isLookClose()) return null;

                return this.entityLook(player, npc, onGround);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Head Rotation
        } else if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation packetRotation = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer serial = new PacketDataSerializer(Unpooled.buffer());
                packetRotation.a(serial);
                int entityId = serial.j();
                // The buffer is cleared instead of released because entityHeadRotation writes the
                // replacement packet's content into it.
                serial.clear();

                SnakeNPC npc = this.getSnakeNPC(player, entityId);

                if (npc == null || !npc.getSettings().getLookSettings().isLookClose()) return null;

                return this.entityHeadRotation(player, npc, serial);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Player Info
        } else if (packet instanceof PacketPlayOutPlayerInfo) {
            try {
                PacketPlayOutPlayerInfo packetInfo = (PacketPlayOutPlayerInfo) packet;
                // Only packets with action a are examined; for those, the first entry whose
                // profile id belongs to a rendered, non-MOB NPC is rewritten, and any later
                // entries are not checked.
                if (packetInfo.c() != PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a) return null;

                for (PacketPlayOutPlayerInfo.PlayerInfoData data : packetInfo.b()) {
                    if (data == null) continue;
                    SnakeNPC npc = this.getSnakeNPC(player, data.a().getId());
                    if (npc != null && npc.getType() != NPCType.MOB)
                        return this.handleCloneProfile(player, npc, data, packetInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void handleInteractPacket(Player bukkitPlayer, int entityID, String variant) {
        SnakeNPC npc = this.getSnakeNPC(bukkitPlayer, entityID);
        if (npc == null) return;
        if (delay.contains(bukkitPlayer.getUniqueId())) return;

        // Any action other than "ATTACK" counts as a right click.
        ClickType clickType = variant.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;
        delay.add(bukkitPlayer.getUniqueId());
        // The event is wrapped in TaskCallClickEvent with this listener and run by the Bukkit
        // scheduler on the main server thread rather than on the packet thread.
        Bukkit.getScheduler().runTask(serverNPC, new TaskCallClickEvent(new NPCInteractEvent(bukkitPlayer, clickType, npc), this));
    }

    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player player, SnakeNPC npc, PacketDataSerializer serial) {
        Location playerLocation = player.getLocation().clone();
        Location npcLocation = npc.getLocation().clone();
        List<Double> angles = calculateView(playerLocation, npcLocation);
        double yaw = angles.get(1);

        // The cleared buffer is refilled with the NPC's id and the yaw byte toward the viewer, and
        // the new head-rotation packet is read from it.
        serial.d(npc.getEntityID());
        serial.writeByte((byte) (yaw * 256.0F / 360.0F));

        return new PacketPlayOutEntityHeadRotation(serial);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC npc, boolean onGround) {
        Location playerLocation = player.getLocation().clone();
        Location npcLocation = npc.getLocation().clone();
        List<Double> angles = calculateView(playerLocation, npcLocation);
        double pitch = angles.get(0);
        double yaw = angles.get(1);

        // The replacement carries the NPC's own id and angles toward this viewer, so each viewer
        // sees the NPC facing them.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(npc.getEntityID(),
                (byte) (yaw * 256.0F / 360.0F),
                (byte) (pitch * 256.0F / 360.0F),
                onGround);
    }

    /**
     * Returns pitch then yaw, in degrees, for looking from b toward a. Example: the player 5
     * blocks toward +z at the same height gives dx 0, dz 5, r 5, yaw acos(0) = 90 and a result yaw
     * of 0, pitch 0. At dz -5 the yaw of 90 gains |180-90|*2 = 180, making 270 and a result of
     * 180. When dx and dz are both 0, r is 0, so yaw becomes NaN, which the byte casts turn into
     * 0.
     */
    private List<Double> calculateView(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        double r = Math.sqrt(dx * dx + dz * dz);
        double r2 = Math.sqrt(r * r + dy * dy);
        double yaw = Math.acos(dx / r) * 180.0 / Math.PI;
        // A player above the NPC makes dy positive and acos smaller than 90, so the pitch comes
        // out negative; one below gives a positive pitch.
        double pitch = Math.acos(dy / r2) * 180.0 / Math.PI - 90.0;
        if (dz < 0.0)
            yaw += Math.abs(180.0 - yaw) * 2.0;

        return Arrays.asList(pitch, yaw - 90);
    }

    private PacketPlayOutPlayerInfo handleCloneProfile(Player player, SnakeNPC npc, PacketPlayOutPlayerInfo.PlayerInfoData data, PacketPlayOutPlayerInfo packetInfo) {
        // The skin names "%player_name%" and "%player%", in any letter case, make the NPC copy the
        // viewer's own profile; any other name asks listeners of NPCSkinRequestEvent for skin
        // data.
        boolean clone = npc.getSkin().equalsIgnoreCase("%player_name%") || npc.getSkin().equalsIgnoreCase("%player%");
        GameProfile newProfile;
        GameProfile playerProfile = ((CraftPlayer) player).getProfile();
        if (clone) {
            newProfile = Reflection.cloneProfile(npc.getUUID(), npc.getDisplayName(), playerProfile);
        } else {
            NPCSkinRequestEvent event = new NPCSkinRequestEvent(player, npc);
            // Call event.
            Bukkit.getPluginManager().callEvent(event);

            if (event.getSkinData() == null) return packetInfo;

            newProfile = Reflection.createGameProfile(npc.getUUID(), npc.getDisplayName(), event.getSkinData());
        }
        // The packet's list is cleared in place only once there is a profile; if the skin event
        // returns no data, the packet goes out unchanged. The latency of 0 and gamemode a are
        // fixed. The display name is taken from the original entry.
        packetInfo.b().clear();
        packetInfo.b().add(new PacketPlayOutPlayerInfo.PlayerInfoData(newProfile, 0, EnumGamemode.a, data.d()));
        return packetInfo;
    }

    /**
     * Searches only NPCs in the player's world and returns the first one not deleted whose
     * rendered set holds this player and whose entity id matches, or null if none does.
     */
    public SnakeNPC getSnakeNPC(Player bukkitPlayer, int id) {
        SnakeNPC finalNpc = null;
        UUID bukkitPlayerUUID = bukkitPlayer.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld((bukkitPlayer.getWorld()));
        while (iterator.hasNext()) {
            SnakeNPC npc = iterator.next();
            if (npc == null || npc.isDeleted()) continue;
            int npcId = npc.getEntityID();

            if (npc.getRendered().contains(bukkitPlayerUUID) && npcId == id) {
                finalNpc = npc;
                break;
            }
        }
        return finalNpc;
    }

    /**
     * Same search as the id version, matching the NPC's UUID through Objects.equals instead.
     */
    public SnakeNPC getSnakeNPC(Player bukkitPlayer, UUID uuid) {
        SnakeNPC finalNpc = null;

        UUID bukkitPlayerUUID = bukkitPlayer.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld((bukkitPlayer.getWorld()));
        while (iterator.hasNext()) {
            SnakeNPC npc = iterator.next();
            if (npc == null || npc.isDeleted()) continue;
            UUID npcUUID = npc.getUUID();

            if (npc.getRendered().contains(bukkitPlayerUUID) && Objects.equals(npcUUID, uuid)) {
                finalNpc = npc;
                break;
            }
        }
        return finalNpc;
    }

    public Set<UUID> getDelay() {
        return delay;
    }
}
