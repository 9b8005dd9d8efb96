/*
 * Rewrites the packets a player sends and receives so that server-side NPCs react to that one
 * viewer. Outgoing look and head-rotation packets for an NPC with look-close enabled are replaced
 * with a rotation that points at the viewer. Player-info packets for player-type NPCs get a
 * swapped profile, and hologram metadata text gets the viewer's placeholders applied. Incoming
 * use-entity packets become NPCInteractEvents, fired on the scheduler. Each NPC lookup is limited
 * to NPCs in the viewer's world that are rendered for that viewer, and a returned null leaves the
 * packet as it was.
 */
package com.lorvelio.servernpc.nms.v1_19_R3.listener;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_19_R3.task.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_19_R3.utility.PacketHelper;
import com.lorvelio.servernpc.nms.v1_19_R3.utility.SPacketListener;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.level.EnumGamemode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Both packet hooks are stateless per call, except for the shared delay set that throttles click
 * events.
 */
public class SnakePacketListener extends SPacketListener {
    /**
     * Used as the owner of scheduled tasks and as the source of placeholder replacement.
     */
    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * Holds UUIDs of players whose click is still pending. While a UUID is present, further
     * interact packets from that player are ignored.
     */
    private final Set<UUID> delay;

    /**
     * Loaded by name because the nested action type can only be reached this way. dataSerializer.b
     * needs it to decode the interact action.
     */
    private final Class actionClass;

    public SnakePacketListener(IServerNPC serverNPC) {
        // Wrapped as synchronized because packet hooks add to it and it is also handed out through
        // getDelay.
        this.delay = Collections.synchronizedSet(new HashSet<>());
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();
        try {
            // If the class cannot be found, construction fails with a RuntimeException, so the
            // listener never runs half-configured.
            this.actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity$b");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {
        // Packets for a null or offline player pass through untouched.
        if (player == null || !player.isOnline()) {
            return null;
        }
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook data = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;
                PacketDataSerializer dataSerializer = new PacketDataSerializer(Unpooled.buffer());
                // The packet is written into a scratch buffer so the entity id can be read back
                // with m(), since it is the first value written.
                data.a(dataSerializer);
                int id = dataSerializer.m();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                dataSerializer.skipBytes(2);
                boolean onGround = dataSerializer.readBoolean();
                // The scratch buffer is released once the id and flag are read. The replacement
                // packet is built from fresh values.
                dataSerializer.release();
                SnakeNPC snakeNPC = getSnakeNPC(player, id);
                // Entities that are not this viewer's NPCs, or whose look-close is off, keep their
                // original packet.
                if (snakeNPC == null || !snakeNPC.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }
                return entityLook(player, snakeNPC, onGround);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation data = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer dataSerializer = new PacketDataSerializer(Unpooled.buffer());
                data.a(dataSerializer);
                int id = dataSerializer.m();
                // Clearing resets the buffer so that entityHeadRotation can write the replacement
                // packet's data into the same buffer.
                dataSerializer.clear();
                SnakeNPC snakeNPC = getSnakeNPC(player, id);
                if (snakeNPC == null || !snakeNPC.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }
                return entityHeadRotation(player, snakeNPC, dataSerializer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        if (packet instanceof ClientboundPlayerInfoUpdatePacket) {
            try {
                ClientboundPlayerInfoUpdatePacket packetData = (ClientboundPlayerInfoUpdatePacket) packet;
                // Packets without this action pass through unchanged.
                if (!packetData.a().contains(ClientboundPlayerInfoUpdatePacket.a.a)) {
                    return null;
                }

                for (ClientboundPlayerInfoUpdatePacket.b data : packetData.c()) {
                    if (data == null) {
                        continue;
                    }

                    SnakeNPC snakeNPC = getSnakeNPC(player, data.a());
                    // Only player-type NPCs get their profile swapped, to the viewer's own with a
                    // player placeholder skin, or to the skin that listeners supply.
                    if (snakeNPC == null || snakeNPC.getType() == NPCType.MOB) {
                        continue;
                    }
                    // Stops at the first NPC entry found. handleCloneProfile then replaces the
                    // packet's entry list with one rebuilt entry for that NPC.
                    return handleCloneProfile(player, snakeNPC, data, packetData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        // This block has no try/catch, so a failure while writing or reading the scratch buffer
        // propagates to the caller.
        if (packet instanceof PacketPlayOutEntityMetadata) {
            PacketPlayOutEntityMetadata metaData = (PacketPlayOutEntityMetadata) packet;
            PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
            metaData.a(serializer);
            int entityId = serializer.m();
            boolean hologram = isHologram(entityId);
            serializer.release();
            if (!hologram) {
                return null;
            }
            return handleHologram(player, metaData);
        }
        return null;
    }

    /**
     * Builds a replacement list in which only metadata index 2 can change. The new text is the
     * viewer-specific placeholder result, and every other entry is copied as is.
     */
    private Packet<?> handleHologram(Player player, PacketPlayOutEntityMetadata metaData) {
        List<DataWatcher.b<?>> dataList = new ArrayList<>();
        for (DataWatcher.b data : metaData.c()) {
            if (data != null && data.a() == 2) {
                // The entry is serialized and read back through s() and then l() to get its chat
                // component. Any read failure keeps the original entry.
                PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
                data.a(packetDataSerializer);
                IChatBaseComponent baseComponent = null;
                try {
                    packetDataSerializer.s();
                    baseComponent = packetDataSerializer.l();
                } catch (Exception e) {
                    e.printStackTrace();
                    dataList.add(data);
                    continue;
                }

                if (baseComponent == null) {
                    dataList.add(data);
                    continue;
                }
                String text = baseComponent.getString();
                if (text == null || text.isEmpty()) {
                    dataList.add(data);
                    continue;
                }
                String update = serverNPC.applyPlaceholders(player, text);
                // If placeholders change nothing, the original entry is kept rather than rebuilt.
                if (update == null || update.isEmpty() || update.equals(text)) {
                    dataList.add(data);
                    continue;
                }
                // The new value is an Optional holding a literal component of the replaced text.
                DataWatcher.b<?> newData = PacketHelper.createModifiedDataValue(
                        data,
                        Optional.of(IChatBaseComponent.b(update))
                );
                dataList.add(newData);
                continue;
            }
            dataList.add(data);
        }
        // An empty list means the packet had no entries, so it is left alone.
        if (dataList.isEmpty()) return null;

        // Replaces the packet's own entry list in place and returns the same packet object.
        metaData.c().clear();
        metaData.c().addAll(dataList);

        return metaData;
    }

    /**
     * Returns quietly for unknown entity ids and for players already in the delay set.
     */
    private void handleInteractPacket(Player player, int id, String actionName) {
        SnakeNPC snakeNPC = getSnakeNPC(player, id);
        if (snakeNPC == null) {
            return;
        }

        if ((delay.contains(player.getUniqueId()))) {
            return;
        }

        // Only the name ATTACK maps to a left click. Any other action name counts as a right
        // click.
        ClickType type = actionName.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;
        delay.add(player.getUniqueId());

        // The event is fired through the scheduler so it runs on the main server thread, not the
        // thread delivering the packet. The task receives this listener.
        Bukkit.getScheduler().runTask(
                serverNPC,
                new TaskCallClickEvent(
                        new NPCInteractEvent(
                                player,
                                type,
                                snakeNPC
                        ),
                        this
                )
        );
    }

    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        if (player == null || !player.isOnline()) {
            return null; // Keep original packet
        }

        if (packet instanceof PacketPlayInUseEntity) {
            PacketPlayInUseEntity data = (PacketPlayInUseEntity) packet;
            PacketDataSerializer dataSerializer = new PacketDataSerializer(Unpooled.buffer());
            data.a(dataSerializer);
            int id = dataSerializer.m();
            // The action is read as an enum of actionClass and compared by its string name in
            // handleInteractPacket.
            String action = dataSerializer.b(actionClass).toString();
            dataSerializer.release();
            handleInteractPacket(player, id, action);
        }
        return null;
    }

    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player player, SnakeNPC npc, PacketDataSerializer serializer) {
        double yaw = calculateView(player.getLocation().clone(), npc.getLocation().clone()).get(1);
        serializer.d(npc.getEntityID());
        // Converts degrees to the protocol's 256 steps per turn. For example, yaw -90 gives
        // -90*256/360 = -64.
        serializer.writeByte((byte) ((yaw * 256) / 360));
        return new PacketPlayOutEntityHeadRotation(serializer);
    }

    /**
     * Keeps the original onGround flag and replaces only yaw and pitch, both scaled to 256 steps
     * per turn.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC npc, boolean onGround) {
        List<Double> view = calculateView(player.getLocation().clone(), npc.getLocation().clone());
        double pitch = view.get(0);
        double yaw = view.get(1);
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(
                npc.getEntityID(),
                (byte) ((yaw * 256) / 360),
                (byte) ((pitch * 256) / 360),
                onGround
        );
    }

    /**
     * Returns pitch and then yaw, in degrees, from entityLoc toward playerLoc. Example: with
     * playerLoc 1 block along +X from entityLoc, diffX=1, diffXZ=1 and yaw=0, so the returned
     * yaw is -90. The results are NaN when both points share the same X and Z.
     */
    private List<Double> calculateView(Location playerLoc, Location entityLoc) {
        double diffX = playerLoc.getX() - entityLoc.getX();
        double diffY = playerLoc.getY() - entityLoc.getY();
        double diffZ = playerLoc.getZ() - entityLoc.getZ();
        double diffXZ = Math.sqrt(diffX * diffX + diffZ * diffZ);
        double distance = Math.sqrt(diffXZ * diffXZ + diffY * diffY);
        // acos gives yaw only in the 0 to 180 range. The diffZ check below mirrors it for points
        // behind on the Z axis.
        double yaw = Math.acos(diffX / diffXZ) * 180 / Math.PI;
        // Pitch is 0 when both points are level. It is negative when the player is above the
        // entity, because acos drops below 90.
        double pitch = Math.acos(diffY / distance) * 180 / Math.PI - 90;
        // Example: diffX=0 and diffZ=-1 give yaw 90, which becomes 90+90*2=270 and is returned as
        // 180. With diffZ=+1, yaw stays 90 and is returned as 0.
        if (diffZ < 0) yaw += Math.abs(180 - yaw) * 2;
        return Arrays.asList(pitch, yaw - 90);
    }

    private ClientboundPlayerInfoUpdatePacket handleCloneProfile(Player player, SnakeNPC npc, ClientboundPlayerInfoUpdatePacket.b data, ClientboundPlayerInfoUpdatePacket packet) {
        try {
            // A skin of %player_name% or %player%, in any case, means the NPC copies the viewer's
            // own profile under the NPC's UUID and display name.
            boolean hasPlayer = npc.getSkin().equalsIgnoreCase("%player_name%") || npc.getSkin().equalsIgnoreCase("%player%");
            List<ClientboundPlayerInfoUpdatePacket.b> updatedList = new ArrayList<>(packet.c());
            updatedList.clear();
            GameProfile realProfile = ((CraftPlayer) player).getProfile();
            GameProfile profile;
            if (hasPlayer) {
                profile = Reflection.cloneProfile(
                        npc.getUUID(),
                        npc.getDisplayName(),
                        realProfile
                );
            } else {
                NPCSkinRequestEvent event = new NPCSkinRequestEvent(player, npc);
                Bukkit.getPluginManager().callEvent(event);
                // If no listener supplied skin data, the packet is returned unchanged.
                if (event.getSkinData() == null) {
                    return packet;
                }
                profile = Reflection.createGameProfile(
                        npc.getUUID(),
                        npc.getDisplayName(),
                        event.getSkinData()
                );
            }
            // The rebuilt entry takes its id from the new profile, uses fixed values for the flag,
            // latency and game mode, and copies the original entry's f() and g() values.
            updatedList.add(new ClientboundPlayerInfoUpdatePacket.b(
                    profile.getId(), profile,
                    false,
                    0,
                    EnumGamemode.e,
                    data.f(),
                    data.g()
            ));
            // The entries field is found by its List type and overwritten by reflection. The
            // packet object itself is modified and returned.
            Field entries = PacketHelper.getDeclaredFieldByClass(packet.getClass(), List.class);

            if (entries == null) {
                throw new IllegalStateException("Failed to find the entries field in ClientboundPlayerInfoUpdatePacket");
            }
            entries.set(packet, updatedList);
            return packet;
        } catch (Throwable t) {
            // Any throwable, checked ones included, is rethrown unchanged and reaches the catch in
            // onPacketWrite.
            throw sneakyThrow(t);
        }
    }

    public boolean isHologram(int entityID) {
        return npcApi.isHologram(entityID);
    }

    /**
     * Returns the first non-deleted NPC in the player's world that is rendered for this player and
     * has the given entity id, or null if none matches.
     */
    public SnakeNPC getSnakeNPC(Player player, int entityId) {
        SnakeNPC npc = null;
        UUID uniqueId = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());
        while (iterator.hasNext()) {
            SnakeNPC snakeNPC = iterator.next();
            if (snakeNPC == null || snakeNPC.isDeleted()) continue;

            int entityID = snakeNPC.getEntityID();

            if (snakeNPC.getRendered().contains(uniqueId) && entityID == entityId) {
                npc = snakeNPC;
                break;
            }
        }
        return npc;
    }

    /**
     * Same search as the entity-id version, but matching on the NPC's UUID.
     */
    public SnakeNPC getSnakeNPC(Player player, UUID uuid) {
        SnakeNPC npc = null;
        UUID uniqueId = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());
        while (iterator.hasNext()) {
            SnakeNPC snakeNPC = iterator.next();
            if (snakeNPC == null || snakeNPC.isDeleted()) continue;

            UUID npcUUID = snakeNPC.getUUID();

            if (snakeNPC.getRendered().contains(uniqueId) && npcUUID == uuid) {
                npc = snakeNPC;
                break;
            }
        }
        return npc;
    }

    /**
     * Returns the live set itself, so callers can remove a player once their click is handled.
     */
    public Set<UUID> getDelay() {
        return delay;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast is not checked at runtime and the original throwable is
        // thrown as is. The RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
