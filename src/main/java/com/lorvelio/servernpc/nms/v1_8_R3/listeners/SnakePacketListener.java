/*
 * Handles this plugin's NPC packets for one player. Incoming use-entity packets become click
 * events. Outgoing look, head-rotation and player-info packets for NPCs rendered to that player
 * are rewritten. Each packet is first encoded into a scratch buffer, so its leading fields (entity
 * id, action) can be read back in encoding order. Look packets get angles that turn the NPC toward
 * the viewer, and player-info add packets get a skin profile chosen per viewer. Clicks are handed
 * to TaskCallClickEvent, and the delay set the two share allows one pending click per player until
 * that task runs.
 */
package com.lorvelio.servernpc.nms.v1_8_R3.listeners;

import com.google.common.collect.Lists;
import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_8_R3.tasks.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_8_R3.utility.PacketHelper;
import com.lorvelio.servernpc.nms.v1_8_R3.utility.SPacketListener;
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

import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketDataSerializer;
import net.minecraft.server.v1_8_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_8_R3.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class SnakePacketListener extends SPacketListener {

    private final NPCApi npcApi;
    private final IServerNPC serverNPC;
    /**
     * Holds the UUIDs of players whose click task is scheduled but has not yet run. It is filled
     * here and cleared by TaskCallClickEvent, and the synchronized wrapper puts both under one
     * lock.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());

    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();
    }

    /**
     * Only use-entity packets are inspected, and every path through this method returns null.
     */
    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        try {
            if (player == null) return null;
            if (!player.isOnline()) return null;

            if (packet instanceof PacketPlayInUseEntity) {
                PacketPlayInUseEntity useEntityPacket = (PacketPlayInUseEntity) packet;
                // Writing the packet into a fresh buffer and reading it back gives the entity id
                // first and then the action, the order in which the packet encodes them.
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                useEntityPacket.b(serializer);
                this.handleInteractPacket(player, serializer.e(), serializer.a(PacketPlayInUseEntity.EnumEntityUseAction.class).name());
            }
        } catch (Throwable throwable) {
            throw throwable;
        }

        return null;
    }

    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {
        if (player == null) return null;
        if (!player.isOnline()) return null;
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook playOutEntityLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                playOutEntityLook.b(serializer);
                // The entity id is the first field written, so it is read before anything else.
                int EntityID = serializer.e();

                SnakeNPC snakeNPC = getSnakeNPC(player, EntityID);

                if (snakeNPC == null) {
                    return null;
                }

                // Only NPCs with look-close enabled get rewritten angles, and the rest return null
                // like unrelated packets.
                if (snakeNPC.getSettings().getLookSettings().isLookClose()) {
                    return this.entityLook(snakeNPC, packet, player, EntityID);
                } else {
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation head = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                head.b(serializer);
                int EntityID = serializer.e();
                SnakeNPC snakeNPC = getSnakeNPC(player, EntityID);

                if (snakeNPC == null) {
                    return null;
                }

                if (snakeNPC.getSettings().getLookSettings().isLookClose()) {
                    return this.entityHeadRotation(snakeNPC, packet, player, EntityID);
                } else {
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else if (packet instanceof PacketPlayOutPlayerInfo) {
            try {
                PacketPlayOutPlayerInfo information = (PacketPlayOutPlayerInfo) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                information.b(serializer);
                // The action enum leads the encoding, and only ADD_PLAYER entries carry the
                // profile whose skin can be swapped.
                PacketPlayOutPlayerInfo.EnumPlayerInfoAction action = serializer.a(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.class);

                if (action != PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER) {
                    return null;
                }

                List<PacketPlayOutPlayerInfo.PlayerInfoData> playerInfoData = PacketHelper.getPlayerInfoData(information);
                if (playerInfoData == null) {
                    return null;
                }

                // The first entry that matches a non-mob NPC rendered to this player decides the
                // result. Null entries, unknown UUIDs and mob NPCs are passed over, and entries
                // after that first match are not examined.
                for (PacketPlayOutPlayerInfo.PlayerInfoData data : playerInfoData) {
                    if (data == null) {
                        continue;
                    }
                    UUID id = data.a().getId();
                    SnakeNPC snakeNPC = this.getSnakeNPC(player, id);
                    if (snakeNPC == null) {
                        continue;
                    }
                    if (snakeNPC.getType() != NPCType.MOB) {
                        return this.handleCloneProfile(snakeNPC, player, data, information);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

        } else {
            return null;
        }

        return null;
    }

    /**
     * Head rotation carries only a yaw. So the viewer-facing yaw is encoded after the entity id,
     * and packet.a reads that buffer back into the same packet.
     */
    @SuppressWarnings("ConstantConditions")
    private Packet<?> entityHeadRotation(SnakeNPC snakeNPC, Packet<?> packet, Player player, int EntityID) {
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        double yaw;
        Location playerLocation = new Location(player.getWorld(), player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ(),
                player.getLocation().getYaw(), player.getLocation().getPitch());
        Location entityLocation = new Location(snakeNPC.getLocation().getWorld(), snakeNPC.getLocation().getX(),
                snakeNPC.getLocation().getY(), snakeNPC.getLocation().getZ(), snakeNPC.getLocation().getYaw(), snakeNPC.getLocation().getPitch());
        List<Double> rotation = calculateView(playerLocation, entityLocation);
        yaw = rotation.get(1);
        serializer.b(EntityID);
        // Converts degrees to 1/256 turns. For example, 90 becomes 64, and 180 becomes 128, which
        // the byte cast wraps to -128, the same heading.
        serializer.writeByte((byte) (yaw * 256.0 / 360.0));

        // Reading the rebuilt buffer overwrites the packet's fields in place, so the caller gets
        // the original object carrying the new angle.
        packet.a(serializer);

        return packet;
    }

    /**
     * Uses only the player's position, not the player's facing, to aim the NPC. It re-encodes id,
     * yaw, pitch and a trailing boolean written as true into the same packet.
     */
    @SuppressWarnings("ConstantConditions")
    private Packet<?> entityLook(SnakeNPC snakeNPC, Packet<?> packet, Player player, int EntityID) {
        Location playerLocation = new Location(player.getWorld(), player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ());
        Location entityLocation = snakeNPC.getLocation().clone();
        PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
        double pitch;
        double yaw;
        List<Double> rotation = calculateView(playerLocation, entityLocation);
        pitch = rotation.get(0);
        yaw = rotation.get(1);

        serializer.b(EntityID);
        serializer.writeByte((byte) (yaw * 256.0 / 360.0));
        // Pitch is scaled to 1/256 turns like the yaw.
        serializer.writeByte((byte) (pitch * 256.0 / 360.0));
        serializer.writeBoolean(true);

        packet.a(serializer);

        return packet;
    }

    // Pitch and yaw in degrees for looking from locationB towards locationA
    private List<Double> calculateView(Location locationA, Location locationB) {
        double dX = locationA.getX() - locationB.getX();
        double dY = locationA.getY() - locationB.getY();
        double dZ = locationA.getZ() - locationB.getZ();

        double yaw;
        double pitch;
        double dxz = Math.sqrt((dX * dX) + (dZ * dZ));
        double dR = Math.sqrt((dxz * dxz) + (dY * dY));

        // acos of dX over the horizontal distance gives an angle of 0 to 180 degrees from +X. When
        // dZ is negative that angle is mirrored past 180, and subtracting 90 turns it into a yaw
        // where 0 faces +Z. For a viewer 10 blocks toward -Z: acos(0) = 90, mirrored to 270, minus
        // 90 gives 180.
        yaw = Math.acos(dX / dxz) * 180.0 / Math.PI;
        // The angle from vertical minus 90 makes negative values look up. With dY = 10 and a
        // horizontal distance of 10: 45 - 90 = -45.
        pitch = Math.acos(dY / dR) * 180.0 / Math.PI - 90.0;

        if (dZ < 0.0) {
            yaw += Math.abs(180.0 - yaw) * 2.0;
        }

        yaw = yaw - 90.0;
        // Pitch comes first and yaw second, and callers index 0 and 1 to match.
        return Arrays.asList(pitch, yaw);

    }

    /**
     * Turns a use-entity action into a click, and any action other than ATTACK counts as a right
     * click. A player already in delay is ignored, so repeat packets that arrive before the
     * scheduled task runs raise no second event.
     */
    private void handleInteractPacket(Player player, int entityID, String actionName) {
        SnakeNPC snakeNPC = getSnakeNPC(player, entityID);

        if (delay.contains(player.getUniqueId())) {
            return;
        }

        if (snakeNPC == null) {
            return;
        }

        ClickType type = actionName.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;

        // Adding the entry before scheduling means the task's removal can only follow this add.
        delay.add(player.getUniqueId());

        // The event is built here, but TaskCallClickEvent fires it later on the main server thread
        // after its world and distance checks.
        Bukkit.getScheduler().runTask(serverNPC, new TaskCallClickEvent(new NPCInteractEvent(player, type, snakeNPC), this));

    }

    /**
     * Chooses a profile per viewer. A skin of %player_name% or %player% (any case) copies the
     * viewer's own profile under the NPC's UUID and display name. Otherwise NPCSkinRequestEvent
     * lets listeners supply skin data, and if none is set the packet is returned unchanged.
     */
    private Packet<?> handleCloneProfile(SnakeNPC snakeNPC, Player player, PacketPlayOutPlayerInfo.PlayerInfoData data, PacketPlayOutPlayerInfo packet) {
        GameProfile profile;
        boolean clonePlayerSkin = snakeNPC.getSkin().equalsIgnoreCase("%player_name%") || snakeNPC.getSkin().equalsIgnoreCase("%player%");

        if (clonePlayerSkin) {
            profile = Reflection.cloneProfile(player, snakeNPC.getUUID(), snakeNPC.getDisplayName());
        } else {
            NPCSkinRequestEvent skinRequestEvent = new NPCSkinRequestEvent(player, snakeNPC);
            Bukkit.getPluginManager().callEvent(skinRequestEvent);

            if (skinRequestEvent.getSkinData() == null) {
                return packet;
            }

            profile = Reflection.createGameProfile(snakeNPC.getUUID(), snakeNPC.getDisplayName(), skinRequestEvent.getSkinData());

        }

        List<PacketPlayOutPlayerInfo.PlayerInfoData> dataList = Lists.newArrayList();

        // The packet's entries become this single entry, with ping 0, survival mode and the
        // display name taken from the original entry.
        dataList.add(packet.new PlayerInfoData(profile, 0, WorldSettings.EnumGamemode.SURVIVAL, data.d()));

        PacketHelper.setPlayerInfoData(packet, dataList);

        return packet;
    }

    /**
     * Scans the player's world for a non-deleted NPC with this entity id that is rendered to this
     * player. It returns the first match or null, so NPCs not rendered to the player never match.
     */
    public SnakeNPC getSnakeNPC(Player player, int EntityID) {
        SnakeNPC snakeNPC = null;
        UUID id = player.getUniqueId();

        Iterator<SnakeNPC> NPCIterator = npcApi.iterateNPCFromWorld(player.getWorld());

        while (NPCIterator.hasNext()) {
            SnakeNPC currentSnakeNPC = NPCIterator.next();

            if (currentSnakeNPC == null || currentSnakeNPC.isDeleted()) {
                continue;
            }

            int currentEntityID = currentSnakeNPC.getEntityID();

            if (currentSnakeNPC.getRendered().contains(id) && currentEntityID == EntityID) {
                snakeNPC = currentSnakeNPC;
                break;
            }

        }

        return snakeNPC;

    }

    /**
     * Runs the same scan keyed by the NPC's UUID, which player-info entries use to identify the
     * entity.
     */
    public SnakeNPC getSnakeNPC(Player player, UUID EntityID) {
        SnakeNPC snakeNPC = null;
        UUID id = player.getUniqueId();

        Iterator<SnakeNPC> NPCIterator = npcApi.iterateNPCFromWorld(player.getWorld());

        while (NPCIterator.hasNext()) {
            SnakeNPC currentSnakeNPC = NPCIterator.next();

            if (currentSnakeNPC == null || currentSnakeNPC.isDeleted()) {
                continue;
            }

            UUID currentEntityID = currentSnakeNPC.getUUID();

            if (currentSnakeNPC.getRendered().contains(id) && Objects.equals(currentEntityID, EntityID)) {
                snakeNPC = currentSnakeNPC;
                break;
            }

        }

        return snakeNPC;

    }

    /**
     * Returns the live set itself, so TaskCallClickEvent's removal is what lets the player click
     * again.
     */
    public Set<UUID> getDelay() {
        return delay;
    }
}
