/*
 * Hooks each player's packet stream so NPCs react to that player. Incoming use-entity packets for
 * an NPC become NPCInteractEvents fired on the main thread. Outgoing look and head-rotation
 * packets for look-close NPCs are rebuilt to face the receiving player, and outgoing ADD_PLAYER
 * info packets get a profile with the viewer's skin or one supplied by an event. Each hook writes
 * the packet into a fresh Netty buffer to read its fields back, and NPCs are matched among those
 * in the player's world that the player has rendered.
 */
package com.lorvelio.servernpc.nms.v1_16_R3.listeners;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.nms.v1_16_R3.tasks.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_16_R3.utility.CustomPacketPlayOutPlayerInfo;
import com.lorvelio.servernpc.nms.v1_16_R3.utility.SPacketListener;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R3.PacketPlayOutPlayerInfo;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

@SuppressWarnings("all")
public class SnakePacketListener extends SPacketListener {

    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * Holds the UUIDs of players whose click has been dispatched; while a UUID is present, further
     * clicks from that player are dropped. The set is synchronized and handed out by getDelay, and
     * the TaskCallClickEvent is given this listener.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());

    public SnakePacketListener(IServerNPC serverNPC) {
        super();
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();
    }


    /**
     * Only use-entity packets are inspected. This method always returns null, and any exception
     * during decoding is printed and not rethrown.
     */
    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        if (player == null || !player.isOnline()) {
            return null;
        }

        try {
            if (packet instanceof PacketPlayInUseEntity) {
                PacketPlayInUseEntity packetUseEntity = (PacketPlayInUseEntity) packet;
                // The packet is written into a fresh buffer and read back: the first value read is
                // taken as the entity id, and the next as the use action.
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                packetUseEntity.b(serializer);
                int i = serializer.i();
                // An enum's toString gives its constant name, which handleInteractPacket compares
                // with "ATTACK".
                String action = serializer.a(PacketPlayInUseEntity.EnumEntityUseAction.class).toString();
                // The buffer is released once both values are read, before the lookup and event
                // work.
                serializer.release();
                handleInteractPacket(player, i, action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {
        if (player == null || !player.isOnline()) {
            return null;
        }

        // A look packet for a rendered NPC whose look-close setting is on is replaced with one
        // aimed at the receiving player. Any other look packet yields null.
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {

                PacketPlayOutEntity.PacketPlayOutEntityLook entityLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                entityLook.b(serializer);
                int entityID = serializer.i();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                serializer.skipBytes(2);
                boolean fl = serializer.readBoolean();
                serializer.release();
                SnakeNPC npc = this.getSnakeNPC(player, entityID);
                if (npc == null) {
                    return null;
                }
                if (!npc.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }
                return this.entityLook(player, npc, fl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Head-rotation packets are handled the same way, except that the buffer is kept for
        // building the replacement.
        if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation entityHeadRotation = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                entityHeadRotation.b(serializer);
                int entityID = serializer.i();
                // Clearing resets the buffer's indexes so entityHeadRotation can write the new id
                // and yaw into it from the start.
                serializer.clear();
                SnakeNPC npc = this.getSnakeNPC(player, entityID);
                if (npc == null) {
                    return null;
                }
                if (!npc.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }
                return this.entityHeadRotation(player, npc, serializer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Only ADD_PLAYER packets are considered. The first entry that belongs to a rendered NPC
        // whose type is not MOB causes the packet to be rewritten for that NPC, and later entries
        // are not checked.
        if (packet instanceof PacketPlayOutPlayerInfo) {
            try {
                PacketPlayOutPlayerInfo playerInfo = (PacketPlayOutPlayerInfo) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                playerInfo.b(serializer);
                CustomPacketPlayOutPlayerInfo infoCustom = new CustomPacketPlayOutPlayerInfo(playerInfo);
                infoCustom.readPacket(serializer);

                PacketPlayOutPlayerInfo.EnumPlayerInfoAction action = infoCustom.getAction();

                if (action != PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER) {
                    return null;
                }

                for (PacketPlayOutPlayerInfo.PlayerInfoData playerInfoData : infoCustom.getPlayerInfoDataList()) {
                    if (playerInfoData == null) {
                        continue;
                    }
                    // The value from a().getId() is a UUID, so the UUID overload of getSnakeNPC
                    // does the match.
                    SnakeNPC npc = this.getSnakeNPC(player, playerInfoData.a().getId());
                    if (npc == null) {
                        continue;
                    }

                    if (npc.getType() != NPCType.MOB) {
                        return this.handleCloneProfile(player, npc, playerInfoData, playerInfo);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    /**
     * Clicks on anything but an NPC this player has rendered are ignored, as are clicks from a
     * player already in delay.
     */
    private void handleInteractPacket(Player player, int entityID, String action) {
        SnakeNPC npc = this.getSnakeNPC(player, entityID);
        if (npc == null) {
            return;
        }

        if (delay.contains(player.getUniqueId())) {
            return;
        }
        // "ATTACK" becomes a left click, and any other action name becomes a right click.
        ClickType value = action.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;
        // The UUID is added before the task is scheduled, so later packets from this player are
        // ignored while it stays in the set.
        delay.add(player.getUniqueId());

        // runTask runs the event task on the server's main thread at a later tick instead of
        // inside this packet hook.
        Bukkit.getScheduler().runTask(this.serverNPC, new TaskCallClickEvent(new NPCInteractEvent(player, value, npc), this));
    }

    /**
     * Only the yaw from calculateView is used. The id and the yaw byte are written in that order
     * into the cleared buffer, which the new packet then reads as its own data.
     */
    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player player, SnakeNPC entity, PacketDataSerializer serializer) {
        Location location = player.getLocation().clone();
        List<Double> values = this.calculateView(location, entity.getLocation().clone());
        double yaw = values.get(1);

        serializer.d(entity.getEntityID());
        serializer.writeByte((byte) (yaw * 256.0 / 360.0));

        PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = new PacketPlayOutEntityHeadRotation();
        packetPlayOutEntityHeadRotation.a(serializer);
        return packetPlayOutEntityHeadRotation;
    }


    /**
     * Builds a look packet that aims the NPC at the player, keeping the on-ground flag read from
     * the original packet.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC entity, boolean fl) {
        List<Double> values = this.calculateView(player.getLocation().clone(), entity.getLocation().clone());
        double lastPitch = values.get(0);
        double lastYaw = values.get(1);
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                entity.getEntityID(),
                (byte) (lastYaw * 256.0 / 360.0),
                (byte) (lastPitch * 256.0 / 360.0),
                fl
        );
    }

    /**
     * Returns pitch and then yaw, in degrees, for an entity at to facing from. Both callers pass
     * the player as from, so dx, dy and dz point from the NPC toward the player.
     */
    private List<Double> calculateView(Location from, Location to) {
        double dx = from.getX() - to.getX();
        double dy = from.getY() - to.getY();
        double dz = from.getZ() - to.getZ();

        // When player and NPC share x and z, distanceXZ is 0 and dx/distanceXZ is NaN. The yaw is
        // then NaN, and the later byte cast turns it into 0.
        double distanceXZ = Math.sqrt(dx * dx + dz * dz);
        double distanceY = Math.sqrt(distanceXZ * distanceXZ + dy * dy);

        // Example: a player at (0,0,5) and an NPC at the origin give dx 0 and dz 5, so acos(0) is
        // 90 and the returned yaw is 0. A player at (0,0,-5) gives the same 90 before the dz check
        // below.
        double yaw = Math.acos(dx / distanceXZ) * 180 / Math.PI;
        // At equal height dy is 0 and the pitch is 0. With the player 5 above and 5 away
        // horizontally, acos(0.707) is 45, so the pitch is -45.
        double pitch = Math.acos(dy / distanceY) * 180 / Math.PI - 90;
        // acos only covers 0 to 180, so for negative dz the angle becomes 360 minus itself. In the
        // second example, 90 grows by |180-90|*2 to 270, and the returned yaw is 180.
        if (dz < 0.0) {
            yaw += Math.abs(180 - yaw) * 2;
        }
        return Arrays.asList(pitch, yaw - 90);
    }

    /**
     * For the skin placeholders, Reflection.cloneProfile builds the profile from the viewer's own
     * profile plus the NPC's UUID and display name. Other skins come from NPCSkinRequestEvent, and
     * a null skin leaves the packet untouched.
     */
    @SneakyThrows
    private PacketPlayOutPlayerInfo handleCloneProfile(Player player, SnakeNPC npc, PacketPlayOutPlayerInfo.PlayerInfoData playerInfoData, PacketPlayOutPlayerInfo packet) {
        // The NPCSkinRequestEvent branch runs for any skin but the player placeholders.
        boolean pSkin = npc.getSkin().equalsIgnoreCase("%player_name%") || npc.getSkin().equalsIgnoreCase("%player%");

        GameProfile newProfile;
        GameProfile gameProfile = ((CraftPlayer)player).getProfile();
        if (pSkin) {
            newProfile = Reflection.cloneProfile(npc.getUUID(), npc.getDisplayName(), gameProfile);
        } else {
            NPCSkinRequestEvent requestEvent = new NPCSkinRequestEvent(player, npc);
            Bukkit.getPluginManager().callEvent(requestEvent);
            SkinData skinData = requestEvent.getSkinData();
            if (skinData == null) return packet;
            newProfile = Reflection.createGameProfile(npc.getUUID(), npc.getDisplayName(), skinData);
        }

        Class<? extends PacketPlayOutPlayerInfo> infoClass = packet.getClass();

        // The new entry keeps the other three values of the original entry and only swaps the
        // profile.
        PacketPlayOutPlayerInfo.PlayerInfoData newDataPlayer = packet.new PlayerInfoData(
                newProfile,
                playerInfoData.b(),
                playerInfoData.c(),
                playerInfoData.d()
        );


        // The entry list is reached through the declared field "b" of the packet's class and
        // emptied. The returned packet then carries only the rewritten entry, even when the
        // original listed several players.
        Field field = infoClass.getDeclaredField("b");
        field.setAccessible(true);
        List<PacketPlayOutPlayerInfo.PlayerInfoData> playerInfoDataList = (List<PacketPlayOutPlayerInfo.PlayerInfoData>) field.get(packet);
        playerInfoDataList.clear();
        playerInfoDataList.add(newDataPlayer);
        field.setAccessible(false);
        return packet;
    }

    /**
     * Returns the first NPC in the player's world that is not deleted, has been rendered for this
     * player and has the given entity id, or null when none does. Null entries from the iterator
     * are skipped.
     */
    public SnakeNPC getSnakeNPC(Player player, int entityID) {
        SnakeNPC toReturn = null;
        UUID uuid = player.getUniqueId();
        World world = player.getWorld();
        Iterator<SnakeNPC> npcIterator = this.npcApi.iterateNPCFromWorld(world);

        while (npcIterator.hasNext()) {
            SnakeNPC npc = npcIterator.next();

            if (null == npc) {
                continue;
            }
            if (npc.isDeleted()) {
                continue;
            }

            int bodyId = npc.getEntityID();
            if (!npc.getRendered().contains(uuid)) {
                continue;
            }
            if (bodyId != entityID) {
                continue;
            }
            toReturn = npc;
            break;
        }
        return toReturn;
    }

    /**
     * Walks the NPCs the same way as the id overload, but matches on the NPC's UUID with
     * Objects.equals.
     */
    public SnakeNPC getSnakeNPC(Player player, UUID entityID) {
        SnakeNPC toReturn = null;
        UUID uuid = player.getUniqueId();
        World world = player.getWorld();
        Iterator<SnakeNPC> npcIterator = this.npcApi.iterateNPCFromWorld(world);

        while (npcIterator.hasNext()) {
            SnakeNPC npc = npcIterator.next();

            if (null == npc) {
                continue;
            }
            if (npc.isDeleted()) {
                continue;
            }

            UUID myUUID = npc.getUUID();
            if (!npc.getRendered().contains(uuid)) {
                continue;
            }
            if (!Objects.equals(myUUID, entityID)) {
                continue;
            }
            toReturn = npc;
            break;
        }
        return toReturn;
    }

    /**
     * Returns the live set itself rather than a copy, so changes made through it decide which
     * clicks are accepted.
     */
    public Set<UUID> getDelay() {
        return delay;
    }
}
