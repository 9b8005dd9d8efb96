/*
 * Intercepts a viewer's network traffic to give server-side NPCs click events, viewer-facing turns
 * and custom skins. Incoming use-entity packets are copied into a scratch buffer to recover the
 * entity id and action. The id is matched to an NPC the viewer has rendered, and the click is
 * handed to a main-thread task. The shared delay set drops repeat clicks until that task runs.
 * Outgoing look and head-rotation packets for NPCs with look-close on are rebuilt so the NPC faces
 * the viewer, and player-info packets are rewritten with a profile holding the chosen skin.
 */
package com.lorvelio.servernpc.nms.v1_17_R1.listener;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_17_R1.tasks.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_17_R1.utility.SPacketListener;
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
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

@SuppressWarnings("rawtypes")
public class SnakePacketListener extends SPacketListener {

    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * Holds viewers whose click is queued but not yet handled; it is filled here on the packet
     * thread and emptied by TaskCallClickEvent on the main thread, so both threads use it through
     * the synchronized wrapper.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());
    /**
     * The nested enum type read back from a use-entity packet to get the action.
     */
    private final Class actionClass;

    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();
        try {
            // A missing class makes the constructor throw, so no listener is built without it.
            this.actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity$b");
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Only use-entity packets are examined: the packet is written into a fresh buffer and read
     * back as a varint entity id and then the action enum, and the buffer is released before the
     * lookup. It always returns null, so incoming packets reach the server unchanged.
     */
    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        if (player == null) {
            return null;
        }
        if (!player.isOnline()) {
            return null;
        }

        if (packet instanceof PacketPlayInUseEntity) {
            PacketPlayInUseEntity packetPlayInUseEntity = (PacketPlayInUseEntity) packet;
            PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
            packetPlayInUseEntity.a(serializer);
            int entityID = serializer.j();
            // toString gives the enum constant's name, which handleInteractPacket compares with
            // ATTACK.
            String action = serializer.a(this.actionClass).toString();
            serializer.release();
            handleInteractPacket(player, entityID, action);
            return null;
        }
        return null;
    }

    /**
     * Returns a replacement only when the packet concerns an NPC the viewer has rendered; an
     * exception is printed, and null lets the original through.
     */
    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {
        if (player == null) {
            return null;
        }
        if (!player.isOnline()) {
            return null;
        }
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook packetLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                packetLook.a(serializer);
                int entityId = serializer.j();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                serializer.skipBytes(2);
                boolean onGround = serializer.readBoolean();
                serializer.release();
                SnakeNPC npc = getSnakeNPC(player, entityId);
                if (npc == null) return null;
                // With look-close off, the NPC's own rotation is sent unchanged.
                if (!npc.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }

                return entityLook(player, npc, onGround);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation rotation = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                rotation.a(serializer);
                int entityId = serializer.j();
                // clear resets both indexes, so the same buffer is reused to write the replacement
                // head-rotation packet.
                serializer.clear();
                SnakeNPC npc = getSnakeNPC(player, entityId);
                if (npc == null) return null;
                if (!npc.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }
                return entityHeadRotation(player, npc, serializer);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } else if (packet instanceof PacketPlayOutPlayerInfo) {
            try {
                PacketPlayOutPlayerInfo packetPlayOutPlayerInfo = (PacketPlayOutPlayerInfo) packet;
                // Only action constant a is rewritten; any other action passes through.
                if (packetPlayOutPlayerInfo
                        .c() != PacketPlayOutPlayerInfo.EnumPlayerInfoAction.a) {
                    return null;
                }
                List<PacketPlayOutPlayerInfo.PlayerInfoData> playerInfoData =
                        packetPlayOutPlayerInfo
                                .b();
                // Entries are matched to NPCs by profile UUID, and the first non-mob match returns
                // at once, so later entries are not examined.
                for (PacketPlayOutPlayerInfo.PlayerInfoData data : playerInfoData) {
                    if (data == null) {
                        continue;
                    }
                    UUID id = data.a().getId();
                    SnakeNPC npc = getSnakeNPC(player, id);
                    if (npc == null) {
                        continue;
                    }
                    if (npc.getType() != NPCType.MOB) {
                        return handleCloneProfile(player, npc, data, packetPlayOutPlayerInfo);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * A viewer already in the delay set is ignored, so two use-entity packets that arrive before
     * the scheduled task runs produce one event. Any action name other than ATTACK counts as a
     * right click.
     */
    private void handleInteractPacket(Player player, int entityID, String action) {
        SnakeNPC npc = getSnakeNPC(player, entityID);

        if (npc == null) {
            return;
        }
        if (delay.contains(player.getUniqueId())) {
            return;
        }
        ClickType type = ClickType.RIGHT_CLICK;
        if (action.equals("ATTACK")) {
            type = ClickType.LEFT_CLICK;
        }
        delay.add(player.getUniqueId());

        // The event is built here but fired by the task on the main thread, which also clears the
        // delay entry.
        Bukkit.getScheduler().runTask(serverNPC, new TaskCallClickEvent(new NPCInteractEvent(player, type, npc), this));
    }

    /**
     * Writes the NPC's varint id and one yaw byte into the cleared buffer and builds the packet
     * from it; the pitch from calculateView is not used.
     */
    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player p, SnakeNPC npc,
                                                               PacketDataSerializer serializer) {
        Location npcLocation = npc.getLocation();
        Location playerLocation = p.getLocation();
        List<Double> array = calculateView(playerLocation.clone(), npcLocation.clone());
        double angleY = array.get(1);
        serializer.d(npc.getEntityID());
        serializer.writeByte(degreesToByte(angleY));
        return new PacketPlayOutEntityHeadRotation(serializer);
    }

    /**
     * Maps degrees onto 256 steps per turn, and the byte cast keeps the low 8 bits: 180 gives 128,
     * stored as -128, while -90 and 270 (192) both give -64. A NaN angle becomes 0 through the int
     * cast.
     */
    private byte degreesToByte(double d) {
        return (byte) (int) (d * 256.0F / 360.0F);
    }

    /**
     * The viewer is passed as the target, so the NPC's yaw and pitch turn toward the viewer; yaw
     * goes before pitch in the constructor.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player p, SnakeNPC npc, boolean onGround) {
        Location npcLocation = npc.getLocation();
        Location playerLocation = p.getLocation();
        List<Double> array = calculateView(playerLocation.clone(), npcLocation.clone());
        double pitch = array.get(0);
        double yaw = array.get(1);

        return new PacketPlayOutEntity.PacketPlayOutEntityLook(npc.getEntityID(),
                degreesToByte(yaw), degreesToByte(pitch), onGround);
    }

    // Pitch and yaw, in degrees, for p2 to face p1.
    private List<Double> calculateView(Location p1, Location p2) {
        // acos of the x share yields only 0 to 180, so a negative z mirrors the yaw past 180
        // before 90 is subtracted. Viewer one block +x of the NPC: acos(1) = 0, returned as -90.
        // Viewer one block -z: acos(0) = 90, raised to 270, returned as 180. A target level with
        // the NPC gives pitch 0. Straight above or below, r is 0 and yaw is NaN.
        double x = p1.getX() - p2.getX();
        double y = p1.getY() - p2.getY();
        double z = p1.getZ() - p2.getZ();
        double r = Math.sqrt(x * x + z * z);
        double r1 = Math.sqrt(r * r + y * y);
        double yaw = Math.acos(x / r) * 180 / Math.PI;
        double pitch = Math.acos(y / r1) * 180 / Math.PI;
        pitch -= 90;
        if (z < 0) {
            yaw += Math.abs(180 - yaw) * 2;
        }
        return Arrays.asList(pitch, yaw - 90);
    }

    /**
     * The packet's entry list is cleared once there is a profile, so the returned packet carries
     * only the NPC entry. If no skin data is supplied, it goes out unchanged.
     */
    private PacketPlayOutPlayerInfo handleCloneProfile(Player player, SnakeNPC npc,
                                                       PacketPlayOutPlayerInfo.PlayerInfoData playerInfoData, PacketPlayOutPlayerInfo packet) {
        // The placeholders %player_name% and %player%, in any letter case, take the viewer's own
        // profile as the skin source; any other value asks listeners through NPCSkinRequestEvent.
        boolean isPlayerSkin = true;
        if (!npc.getSkin().equalsIgnoreCase("%player_name%")
                && !npc.getSkin().equalsIgnoreCase("%player%")) {
            isPlayerSkin = false;
        }

        GameProfile nmsProfile;
        GameProfile craftProfile;
        craftProfile = ((CraftPlayer) player).getProfile();
        if (isPlayerSkin) {
            nmsProfile = Reflection.cloneProfile(npc.getUUID(),
                    npc.getDisplayName(), craftProfile);
        } else {

            NPCSkinRequestEvent event = new NPCSkinRequestEvent(player, npc);
            Bukkit.getPluginManager().callEvent(event);
            // Skin data must be set during callEvent; with none, the packet leaves as it was.
            if (event.getSkinData() == null) {
                return packet;
            }
            nmsProfile = Reflection.createGameProfile(npc.getUUID(),
                    npc.getDisplayName(), event.getSkinData());
        }

        // The new entry has latency 0 and game mode constant a, and keeps the original entry's d()
        // value.
        PacketPlayOutPlayerInfo.PlayerInfoData infoData = new PacketPlayOutPlayerInfo.PlayerInfoData(nmsProfile, 0,
                EnumGamemode.a, playerInfoData.d());
        packet.b().clear();
        packet.b().add(infoData);
        return packet;
    }

    /**
     * Linear scan of the viewer's world that skips null and deleted NPCs; a match also needs the
     * viewer in the NPC's rendered set, and the first match wins, else null.
     */
    public SnakeNPC getSnakeNPC(Player player, int entityID) {
        SnakeNPC npc = null;
        UUID playerUUID = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());
        while (iterator.hasNext()) {
            SnakeNPC snake = iterator.next();
            if (snake == null) {
                continue;
            }
            if (snake.isDeleted()) {
                continue;
            }
            int snakeID = snake.getEntityID();
            if (snake.getRendered().contains(playerUUID) && snakeID == entityID) {
                npc = snake;
                break;
            }
        }
        return npc;
    }

    /**
     * The same scan as the int overload, but it matches on UUID.
     */
    public SnakeNPC getSnakeNPC(Player player, UUID entityID) {
        SnakeNPC npc = null;
        UUID playerUUID = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());
        while (iterator.hasNext()) {
            SnakeNPC snake = iterator.next();
            if (snake == null) {
                continue;
            }
            if (snake.isDeleted()) {
                continue;
            }
            UUID snakeID = snake.getUUID();
            if (snake.getRendered().contains(playerUUID) && Objects.equals(snakeID, entityID)) {
                npc = snake;
                break;
            }
        }
        return npc;
    }

    /**
     * Returns the live set, so the task's removal frees the player for the next click.
     */
    public Set<UUID> getDelay() {
        return delay;
    }
}
