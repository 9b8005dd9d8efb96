/*
 * Watches packets to and from each player, turning clicks on NPCs into interact events and
 * rewriting outgoing packets for NPCs that player has rendered. Incoming use-entity packets are
 * read for an entity id and action; a matching NPC yields a click event run on the main server
 * thread, and an entry in the delay set blocks repeat clicks from that player. Outgoing look and
 * head rotation packets for NPCs with look-close set are rebuilt to face the viewer through
 * calculateView. Add-player info packets get a profile copied from the viewer or built from skin
 * data that listeners supply. Every lookup goes through getSnakeNPC.
 */
package com.lorvelio.servernpc.nms.v1_12_R1.listeners;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_12_R1.tasks.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_12_R1.utility.PacketHelper;
import com.lorvelio.servernpc.nms.v1_12_R1.utility.SPacketListener;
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

import net.minecraft.server.v1_12_R1.EnumGamemode;
import net.minecraft.server.v1_12_R1.Packet;
import net.minecraft.server.v1_12_R1.PacketDataSerializer;
import net.minecraft.server.v1_12_R1.PacketPlayInUseEntity;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_12_R1.PacketPlayOutPlayerInfo;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class SnakePacketListener extends SPacketListener {
    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * Wrapped as a synchronized set because the packet handler adds to it while getDelay hands the
     * same set to other code.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());

    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();
    }


    @Override
    public Packet<?> onPacketRead(Player p, Packet<?> packet) {
        // Every path of this method returns null; any exception is printed and swallowed so a bad
        // packet does not break the read.
        if (p==null || !p.isOnline()) return null;
        try {
            if (!(packet instanceof PacketPlayInUseEntity)) return null;
            PacketPlayInUseEntity packetPlayInUseEntity = (PacketPlayInUseEntity) packet;
            // The packet is written into a fresh buffer and read back, so the entity id and action
            // come from its serialized form; the buffer is released once both are read.
            PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
            packetPlayInUseEntity.b(serializer);
            int entityId = serializer.g();
            String action = serializer.a(PacketPlayInUseEntity.EnumEntityUseAction.class).toString();
            serializer.release();

            // The action is passed on as the enum constant's name string.
            handleInteractPacket(p,entityId,action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public Packet<?> onPacketWrite(Player p, Packet<?> packet) {
        // Only look, head rotation and player-info packets are examined; any other type falls
        // through to the final return of null.
        if (p==null || !p.isOnline()) return null;
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook look = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                look.b(serializer);
                int entityID = serializer.g();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                serializer.skipBytes(2);
                boolean onGround = serializer.readBoolean();
                serializer.release();
                SnakeNPC snakeNPC = getSnakeNPC(p,entityID);
                if (snakeNPC==null || !snakeNPC.getSettings().getLookSettings().isLookClose()) return null;
                // A new look packet replaces the outgoing one and keeps its on-ground flag, while
                // the yaw and pitch are recomputed toward this viewer.
                return entityLook(p,snakeNPC,onGround);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation rotation = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                rotation.b(serializer);
                int entityID = serializer.g();
                SnakeNPC snakeNPC = getSnakeNPC(p,entityID);
                if (snakeNPC==null || !snakeNPC.getSettings().getLookSettings().isLookClose()) return null;
                // The original packet object is rewritten in place and returned.
                return entityHeadRotation(snakeNPC,packet,p,entityID);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (packet instanceof PacketPlayOutPlayerInfo) {
            try {
                PacketPlayOutPlayerInfo theInfo = (PacketPlayOutPlayerInfo) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                theInfo.b(serializer);
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction action = serializer.a(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.class);
                // Only add-player info is rewritten; remove and update actions return null.
                if (action != PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER) return null;
                List<PacketPlayOutPlayerInfo.PlayerInfoData> playerInfoData = PacketHelper.getPlayerInfoData(packet);
                if (playerInfoData==null) return null;
                for (PacketPlayOutPlayerInfo.PlayerInfoData data : playerInfoData) {
                    if (data==null) continue;
                    SnakeNPC npc = getSnakeNPC(p, data.a().getId());
                    if (npc ==null || npc.getType()== NPCType.MOB) continue;
                    // Returns on the first entry that belongs to a rendered non-MOB NPC, so later
                    // entries in the same packet are not checked.
                    return handleCloneProfile(npc,p,data,theInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


    private void handleInteractPacket(Player target, int id, String action) {
        final SnakeNPC npc = getSnakeNPC(target,id);
        if (npc==null) return;
        // A player already in the delay set gets no new event, so repeat clicks are dropped until
        // the entry is removed.
        if (delay.contains(target.getUniqueId())) return;
        // ATTACK maps to a left click; any other action, such as a plain interact, maps to a right
        // click.
        ClickType clickType = action.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;
        delay.add(target.getUniqueId());
        // The event is fired later on the main server thread instead of the packet thread. The
        // task is given this listener, whose getDelay returns the same set.
        Bukkit.getScheduler().runTask(serverNPC,new TaskCallClickEvent(new NPCInteractEvent(target,clickType,npc),this));
    }

    private Packet<?> entityHeadRotation(SnakeNPC npc, Packet<?> packet, Player p, int entityID) {
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        // Both locations are copied into new Location objects, so calculateView works on copies.
        Location playerLoc = new Location(p.getWorld(),p.getLocation().getX(),p.getLocation().getY(),p.getLocation().getZ(),p.getLocation().getYaw(),p.getLocation().getPitch());
        Location npcLoc = new Location(npc.getLocation().getWorld(),npc.getLocation().getX(),npc.getLocation().getY(),npc.getLocation().getZ(),npc.getLocation().getYaw(),npc.getLocation().getPitch());
        List<Double> angles = calculateView(playerLoc, npcLoc);
        double yaw = angles.get(1);
        // The buffer is filled with the id and the new yaw byte and handed to the packet's a
        // method, which rewrites the fields of the packet passed in.
        serializer.d(entityID).writeByte((byte) (yaw * 256.0 / 360.0));
        packet.a(serializer);
        return packet;
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC npc, boolean onGround) {
        List<Double> angles = calculateView(player.getLocation().clone(),npc.getLocation().clone());
        double pitch = angles.get(0);
        double yaw = angles.get(1);
        // Only the yaw and pitch come from calculateView; the id is the NPC's current entity id.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(npc.getEntityID(), (byte) (yaw * 256.0 / 360.0), (byte) (pitch * 256.0 / 360.0), onGround);
    }

    private Packet<?> handleCloneProfile(SnakeNPC npc, Player target, PacketPlayOutPlayerInfo.PlayerInfoData data, PacketPlayOutPlayerInfo info) {
        GameProfile gameProfile;
        // "%player_name%" and "%player%" copy the viewing player's profile; any other skin asks
        // listeners for skin data.
        boolean playerProfile = npc.getSkin().equalsIgnoreCase("%player_name%") || npc.getSkin().equalsIgnoreCase("%player%");
        if (playerProfile) {
            gameProfile = Reflection.cloneProfile(target, npc.getUUID(),npc.getDisplayName());
        } else {
            NPCSkinRequestEvent event = new NPCSkinRequestEvent(target, npc);
            Bukkit.getPluginManager().callEvent(event);
            // When no listener sets skin data, the packet is returned unchanged.
            if (event.getSkinData()==null) return info;
            gameProfile = Reflection.createGameProfile(npc.getUUID(),npc.getDisplayName(),event.getSkinData());
        }
        List<PacketPlayOutPlayerInfo.PlayerInfoData> list = Lists.newArrayList();
        // The packet's entry list is replaced by this single entry, with latency 0, survival mode
        // and the original entry's d() value.
        list.add(info.new PlayerInfoData(gameProfile, 0, EnumGamemode.SURVIVAL, data.d()));
        PacketHelper.setPlayerInfoData(info,list);
        return info;
    }

    /**
     * Pitch and yaw, in degrees, for looking from targetPoint towards originPoint.
     */
    private List<Double> calculateView(Location originPoint, Location targetPoint) {
        // Example: player at (0,0,10), NPC at (0,0,0) gives dx 0 and dz 10, so yaw is acos(0) = 90
        // and the result is 90 - 90 = 0. With the player at (0,0,-10), dz is negative, so yaw
        // becomes 90 + 90 * 2 = 270 and the result is 180.
        double dx = originPoint.getX() - targetPoint.getX();
        double dy = originPoint.getY() - targetPoint.getY();
        double dz = originPoint.getZ() - targetPoint.getZ();
        double xz = Math.sqrt(dx * dx + dz * dz);
        double r = Math.sqrt(xz * xz + dy * dy);
        // When both points share x and z, xz is 0, so dx / xz and therefore the yaw are NaN.
        double yaw = Math.acos(dx / xz) * 180 / Math.PI;
        // acos(dy / r) is 90 on level ground, so subtracting 90 gives pitch 0, and a player
        // straight above (dy equal to r) gives -90.
        double pitch = Math.acos(dy / r) * 180 / Math.PI - 90;
        if (dz < 0.0)
            yaw += Math.abs(180 - yaw) * 2;

        // Pitch comes first and yaw second, which is the order entityLook and entityHeadRotation
        // read them in.
        return Arrays.asList(pitch, yaw - 90);
    }

    /**
     * Returns the first NPC in the player's world that is not deleted, has been rendered for this
     * player and has this entity id; null if none matches.
     */
    public SnakeNPC getSnakeNPC(Player p, int entityId) {
        SnakeNPC foundNPC = null;
        UUID uuid = p.getUniqueId();
        for (Iterator<SnakeNPC> it = this.npcApi.iterateNPCFromWorld(p.getWorld()); it.hasNext();) {
            SnakeNPC npc = it.next();
            if (npc==null || npc.isDeleted()) continue;
            int entityID = npc.getEntityID();
            if (!npc.getRendered().contains(uuid) || entityID != entityId) continue;
            foundNPC = npc;
            break;
        }
        return foundNPC;
    }

    /**
     * Matches the same way as the id version, but on the NPC's UUID, which the player-info handler
     * reads from the profile in each entry.
     */
    public SnakeNPC getSnakeNPC(Player p, UUID profileId) {
        SnakeNPC foundNPC = null;
        UUID uuid = p.getUniqueId();
        for (Iterator<SnakeNPC> it = this.npcApi.iterateNPCFromWorld(p.getWorld()); it.hasNext();) {
            SnakeNPC npc = it.next();
            if (npc==null || npc.isDeleted()) continue;
            UUID entityID = npc.getUUID();
            if (!npc.getRendered().contains(uuid) || !Objects.equals(entityID, profileId)) continue;
            foundNPC = npc;
            break;
        }
        return foundNPC;
    }

    public Set<UUID> getDelay() {
        return delay;
    }
}
