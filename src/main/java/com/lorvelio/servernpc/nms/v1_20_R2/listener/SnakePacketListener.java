/*
 * Rewrites network packets for each viewing player so that NPCs behave per viewer. Incoming
 * use-entity packets are matched to an NPC rendered for that player and become an
 * NPCInteractEvent, which Bukkit's scheduler runs on the next server tick through
 * TaskCallClickEvent, while the delay set blocks repeats. Outgoing look and head-rotation packets
 * for NPCs with look-close enabled are rebuilt to face the viewer. Player-info packets for non-mob
 * NPCs get a per-viewer profile, and hologram metadata has placeholders applied to its custom
 * name. Every NPC lookup goes through the two getSnakeNPC overloads, which only match NPCs
 * rendered for that player.
 */
package com.lorvelio.servernpc.nms.v1_20_R2.listener;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_20_R2.task.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_20_R2.utility.PacketHelper;
import com.lorvelio.servernpc.nms.v1_20_R2.utility.SPacketListener;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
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
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class SnakePacketListener extends SPacketListener {

    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * Holds the UUIDs of players whose click is already being handled. It is synchronized because
     * the listener is handed to TaskCallClickEvent and exposed through getDelay. Nothing in this
     * class removes entries, so a player stays blocked until other code clears them.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());
    /**
     * Loaded by name in the constructor and passed to the serializer when the interaction action
     * is read back from a use-entity packet.
     */
    private final Class actionClass;

    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();
        try {
            // If the class cannot be found, construction fails with a RuntimeException, so no
            // listener exists without a usable action class.
            this.actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity$b");
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        // Every path of this method returns null; interaction handling happens only as a side
        // effect.
        if (player == null || !player.isOnline()) {
            return null;
        }

        if (packet instanceof PacketPlayInUseEntity) {
            final PacketPlayInUseEntity interactPacketType = (PacketPlayInUseEntity) packet;
            // The packet is written into a fresh buffer with a() and then read back field by
            // field, starting with the entity id. The buffer is released once the id and the
            // action have been read.
            final PacketDataSerializer packetData = new PacketDataSerializer(Unpooled.buffer());
            interactPacketType.a(packetData);
            int entityId = packetData.m();
            // The action's toString() result is compared with "ATTACK" in handleInteractPacket;
            // any other value counts as a right click.
            String action = packetData.b(this.actionClass).toString();
            packetData.release();
            handleInteractPacket(player, entityId, action);
        }

        return null;
    }

    @Override
    public Packet<?> onPacketWrite(final Player player, Packet<?> packet) {
        if (player == null || !player.isOnline()) {
            return null;
        }

        // Look packets are only replaced for NPCs rendered for this viewer that have look-close
        // enabled. In every other case, including any exception, null is returned.
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook packetPlayOutEntityLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;
                PacketDataSerializer packetData = new PacketDataSerializer(Unpooled.buffer());
                packetPlayOutEntityLook.a(packetData);
                int entityId = packetData.m();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                packetData.skipBytes(2);
                boolean onGround = packetData.readBoolean();
                packetData.release();
                SnakeNPC snakeNPC = getSnakeNPC(player, entityId);
                if (snakeNPC == null) {
                    return null;
                }

                if (!snakeNPC.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }

                // The original yaw and pitch are discarded, and only the on-ground flag read from
                // the packet is carried over.
                return (Packet) entityLook(player, snakeNPC, onGround);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            return null;
        }

        if (packet instanceof PacketPlayOutEntityHeadRotation) {

            try {
                PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
                packetPlayOutEntityHeadRotation.a(packetDataSerializer);
                int entityId = packetDataSerializer.m();
                // The same serializer is handed on to entityHeadRotation, which appends the new id
                // and yaw to it.
                packetDataSerializer.C();

                SnakeNPC snakeNPC = getSnakeNPC(player, entityId);
                if (snakeNPC == null) {
                    return null;
                }

                if (!snakeNPC.getSettings().getLookSettings().isLookClose()) {
                    return null;
                }

                return (Packet) entityHeadRotation(player, snakeNPC, packetDataSerializer);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            return null;
        }

        if (packet instanceof ClientboundPlayerInfoUpdatePacket) {
            try {
                ClientboundPlayerInfoUpdatePacket clientboundPlayerInfoUpdatePacket = (ClientboundPlayerInfoUpdatePacket) packet;

                // Only packets whose action set contains the constant a.a are processed; others
                // yield null.
                if (!clientboundPlayerInfoUpdatePacket.a().contains(ClientboundPlayerInfoUpdatePacket.a.a)) {
                    return null;
                }

                // Only the first entry that matches a rendered, non-mob NPC is handled, and its
                // result is returned. If no entry matches, the loop ends and null is returned.
                for (final ClientboundPlayerInfoUpdatePacket.b playerData : clientboundPlayerInfoUpdatePacket.d()) {
                    if (playerData == null) {
                        continue;
                    }

                    final SnakeNPC snakeNPC = getSnakeNPC(player, playerData.a());
                    if (snakeNPC == null) {
                        continue;
                    }

                    if (snakeNPC.getType() == NPCType.MOB) {
                        continue;
                    }

                    return (Packet) handleCloneProfile(player, snakeNPC, playerData, clientboundPlayerInfoUpdatePacket);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            return null;
        }
        if (packet instanceof PacketPlayOutEntityMetadata) {
            PacketPlayOutEntityMetadata metaPacket = (PacketPlayOutEntityMetadata) packet;
            PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
            metaPacket.a(packetDataSerializer);
            int entityId = packetDataSerializer.m();
            packetDataSerializer.release();
            // Only the entity id is read from the serialized metadata; the original packet object
            // is what handleHologram edits.
            if (isHologram(entityId)) {
                return handleHologram(player, metaPacket);
            }
            return null;
        }
        return null;
    }

    /**
     * Rebuilds the metadata list and replaces only index-2 values whose name text changes when
     * placeholders are applied for this viewer. On any read failure, or when the name is null,
     * empty or unchanged, the original item is kept.
     */
    private Packet<?> handleHologram(Player player, PacketPlayOutEntityMetadata packet) {
        List<DataWatcher.b<?>> dataItems = new ArrayList<>();
        for (DataWatcher.b<?> item : packet.d()) {
            if (item != null && item.a() == 2) { // 2 é o índice para CustomName
                PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
                item.a(packetDataSerializer);

                IChatBaseComponent currentNameIChat;
                try {
                    // The value is read with r() and then l(), and the result of l() is taken as
                    // the current name component.
                    packetDataSerializer.r();
                    currentNameIChat = packetDataSerializer.l();
                } catch (Exception e) {
                    e.printStackTrace();
                    dataItems.add(item);
                    continue;
                }

                if (currentNameIChat == null) {
                    dataItems.add(item);
                    continue;
                }

                String currentName = currentNameIChat.getString();
                if (currentName == null || currentName.isEmpty()) {
                    dataItems.add(item);
                    continue;
                }

                String modifiedName = serverNPC.applyPlaceholders(player, currentName);
                // For example, a name with no placeholders comes back equal to currentName, so the
                // item is kept as is.
                if (modifiedName == null || modifiedName.isEmpty() || modifiedName.equals(currentName)) {
                    dataItems.add(item);
                    continue;
                }

                IChatMutableComponent newNameIChat = IChatBaseComponent.b(modifiedName);
                @SuppressWarnings("unchecked")
                DataWatcher.b<?> modifiedItem = PacketHelper.createModifiedDataValue((DataWatcher.b<Optional<IChatBaseComponent>>) item, Optional.of(newNameIChat));
                dataItems.add(modifiedItem);
            } else {
                dataItems.add(item);
            }
        }

        if (dataItems.isEmpty()) {
            return null;
        }

        // The packet's own list is cleared and refilled in place, so that list must accept
        // modification; the same packet object is returned.
        packet.d().clear();
        packet.d().addAll(dataItems);
        return packet;
    }

    private void handleInteractPacket(Player player, int entityId, String action) {
        SnakeNPC snakeNPC = getSnakeNPC(player, entityId);
        if (snakeNPC == null) {
            return;
        }

        // A player already in delay is ignored for every NPC, not only the one clicked.
        if (delay.contains(player.getUniqueId())) {
            return;
        }

        ClickType clickType = action.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;
        // The UUID is added before the task is scheduled, so a second packet arriving before the
        // task runs is already blocked.
        delay.add(player.getUniqueId());
        Bukkit.getScheduler().runTask(serverNPC,new TaskCallClickEvent(
                new NPCInteractEvent(player, clickType, snakeNPC), this
        ));
    }


    /**
     * Appends the NPC's entity id and the viewer-facing yaw to the buffer that onPacketWrite
     * already read the original id from, then builds a new packet from that buffer.
     */
    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player player, SnakeNPC snakeNPC, PacketDataSerializer packetData) {
        double yaw = (double) calculateView(player.getLocation().clone(), snakeNPC.getLocation().clone()).get(1);
        packetData.c(snakeNPC.getEntityID());
        // Degrees are scaled to 256 steps per turn; for example, a yaw of 90 gives 64, and 270
        // gives 192, which the byte cast turns into -64.
        packetData.k((byte) (yaw * 256.0 / 360.0));
        return new PacketPlayOutEntityHeadRotation(packetData);

    }

    /**
     * Builds a look packet for the NPC's entity id, with pitch and yaw aimed at the viewer and
     * converted with the same degree-to-byte scaling as the head rotation.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC snakeNPC, boolean onGround) {

        final List<Double> angles = calculateView(player.getLocation().clone(), snakeNPC.getLocation().clone());
        final double pitch = angles.get(0);
        final double yaw = angles.get(1);
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(snakeNPC.getEntityID(), (byte) (yaw * 256.0 / 360.0), (byte) (pitch * 256.0 / 360.0), onGround);
    }

    /**
     * Returns [pitch, yaw] in degrees for looking from the entity toward the player.
     */
    private List<Double> calculateView(Location playerLoc, Location entityLoc) {
        final double difX = playerLoc.getX() - entityLoc.getX();
        final double difY = playerLoc.getY() - entityLoc.getY();
        final double difZ = playerLoc.getZ() - entityLoc.getZ();
        // When both locations share X and Z, diffXZ is 0, so the acos below gets 0/0 and the angles
        // come out as NaN.
        final double diffXZ = Math.sqrt(difX * difX + difZ * difZ);
        final double distance = Math.sqrt(diffXZ * diffXZ + difY * difY);
        // acos alone only gives 0 to 180 degrees, so the sign of difZ is used below to pick the
        // half-circle.
        double yaw = Math.acos(difX / diffXZ);
        yaw = yaw * 180.0 / Math.PI;
        double pitch = Math.acos(difY / distance);
        // Shifting by 90 makes level sight 0: a player straight across gives acos(0) = 90, which
        // becomes 0, and a player above gives a negative pitch.
        pitch = pitch * 180.0 / Math.PI - 90.0;
        // For yaw up to 180, this equals 360 - yaw; for example, with difX = 0 and difZ = -1, 90
        // becomes 270.
        yaw = ((difZ < 0.0) ? (yaw + Math.abs(180.0 - yaw) * 2.0) : yaw);
        // Subtracting 90 makes +Z face 0: with difX = 0 and difZ = 1 the result is 0, and with
        // difX = 1 and difZ = 0 it is -90.
        return (List<Double>) Arrays.asList(pitch, (yaw - 90.0));
    }

    @SneakyThrows
    private ClientboundPlayerInfoUpdatePacket handleCloneProfile(Player player, SnakeNPC snakeNPC, ClientboundPlayerInfoUpdatePacket.b playerData, ClientboundPlayerInfoUpdatePacket clientboundPlayerInfoUpdatePacket) {
        // Either placeholder matches regardless of case, and either one makes the NPC reuse the
        // viewer's own profile.
        boolean replaceProfile = snakeNPC.getSkin().equalsIgnoreCase("%player_name%") || snakeNPC.getSkin().equalsIgnoreCase("%player%");

        final List<ClientboundPlayerInfoUpdatePacket.b> players = new ArrayList<>(clientboundPlayerInfoUpdatePacket.d());
        // Copying and then clearing leaves an empty list, so the rewritten packet will carry only
        // the single entry added below.
        players.clear();

        final CraftPlayer craftPlayer = (CraftPlayer) player;
        GameProfile gameProfile = craftPlayer.getProfile();
        if(replaceProfile){
            // Built from the viewer's CraftPlayer profile through Reflection.cloneProfile, with
            // the NPC's UUID and display name.
            gameProfile = Reflection.cloneProfile(snakeNPC.getUUID(),snakeNPC.getDisplayName(),gameProfile);
        }else{
            NPCSkinRequestEvent skinRequestEvent = new NPCSkinRequestEvent(player, snakeNPC);
            // The event is fired synchronously. If no listener supplies skin data, the packet is
            // returned with its entries unchanged.
            Bukkit.getPluginManager().callEvent(skinRequestEvent);
            if(skinRequestEvent.getSkinData() == null){
                return clientboundPlayerInfoUpdatePacket;
            }
            gameProfile = Reflection.createGameProfile(snakeNPC.getUUID(),snakeNPC.getDisplayName(),skinRequestEvent.getSkinData());
        }


        // The new entry takes its id from the profile, is unlisted, has latency 0 and game mode
        // EnumGamemode.e, and copies f() and g() from the original entry.
        players.add(new ClientboundPlayerInfoUpdatePacket.b(gameProfile.getId(), gameProfile, false, 0, EnumGamemode.e, playerData.f(), playerData.g()));



        // The first declared field of type List is assumed to hold the entries and is overwritten
        // with the one-entry list. Any other entries in the packet are dropped.
        Field field = PacketHelper.getDeclaredFieldByClass(clientboundPlayerInfoUpdatePacket.getClass(), List.class);
        if (field == null) {
            throw new IllegalStateException("Failed to find the entries field in ClientboundPlayerInfoUpdatePacket");
        }

        // @SneakyThrows lets a reflective access failure escape unchecked; onPacketWrite catches
        // it and returns null.
        field.set(clientboundPlayerInfoUpdatePacket, players);

        return clientboundPlayerInfoUpdatePacket;
    }

    public boolean isHologram(int entityID) {
        return npcApi.isHologram(entityID);
    }


    /**
     * Linear scan of the NPCs in the viewer's world. It skips null and deleted NPCs and those not
     * rendered for this player, and returns the first whose entity id matches, or null if none
     * does.
     */
    public SnakeNPC getSnakeNPC(final Player player, final int entityId) {
        SnakeNPC snakeNPCFinal = null;
        final UUID playerUUID = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());
        while (iterator.hasNext()) {
            SnakeNPC snakeNPC = iterator.next();
            if (snakeNPC == null) continue;
            if(snakeNPC.isDeleted()) continue;
            int npcEntityId = snakeNPC.getEntityID();
            if (!snakeNPC.getRendered().contains(playerUUID) || npcEntityId != entityId) continue;
            snakeNPCFinal = snakeNPC;
            break;
        }
        return snakeNPCFinal;
    }

    /**
     * Same scan as the entity-id overload, but matches on NPC UUID with Objects.equals, so a null
     * NPC UUID only matches a null argument.
     */
    public SnakeNPC getSnakeNPC(final Player player, final UUID uuid) {
        SnakeNPC snakeNPCFinal = null;
        final UUID playerUUID = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());

        while (iterator.hasNext()) {
            SnakeNPC snakeNPC = iterator.next();

            if (snakeNPC == null) continue;
            if(snakeNPC.isDeleted()) continue;
            UUID npcUUID = snakeNPC.getUUID();
            if (!snakeNPC.getRendered().contains(playerUUID) || !Objects.equals(npcUUID, uuid)) continue;
            snakeNPCFinal = snakeNPC;
            break;
        }
        return snakeNPCFinal;
    }

    /**
     * Returns the live synchronized set, not a copy, so callers can remove a player to allow their
     * next click.
     */
    public Set<UUID> getDelay() {
        return delay;
    }
}
