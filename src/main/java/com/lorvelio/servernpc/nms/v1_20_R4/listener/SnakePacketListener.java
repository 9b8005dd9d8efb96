/*
 * Intercepts the packets exchanged with each player and rewrites those that concern SnakeNPCs that
 * player has rendered. Incoming entity-use packets are decoded into an entity id and an action,
 * matched to an NPC, and raised as an NPCInteractEvent on the server thread, gated by the
 * per-player delay set. Outgoing look and head-rotation packets for NPCs with look-close enabled
 * are replaced by rotations aimed at the viewer. Player-info packets get a per-viewer skin
 * profile, and hologram metadata gets that viewer's placeholders. Decoding re-encodes a packet
 * into a temporary buffer and reads its fields back in encoded order.
 */
package com.lorvelio.servernpc.nms.v1_20_R4.listener;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_20_R4.task.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_20_R4.utility.FakeEntity;
import com.lorvelio.servernpc.nms.v1_20_R4.utility.PacketHelper;
import com.lorvelio.servernpc.nms.v1_20_R4.utility.SPacketListener;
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

import net.minecraft.core.IRegistryCustom;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.EnumGamemode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class SnakePacketListener extends SPacketListener {

    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * Holds the ids of players whose click is already queued, so repeated use packets are ignored
     * until the entry is removed. It is shared between packet handling and the task run on the
     * server thread, so it is wrapped synchronized; getDelay exposes it to TaskCallClickEvent,
     * which receives this listener.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());
    /**
     * Nested enum class loaded by name in the constructor and passed to the serializer to read the
     * action field of a use packet.
     */
    private final Class actionClass;

    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        npcApi = serverNPC.getApi();
        try {
            // A failed lookup is rethrown unchecked, so the listener cannot be built at all
            // without this class.
            actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity$b");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {

        // Offline or missing players are dropped before any decoding.
        if (player == null || !player.isOnline()) return null;

        if (packet instanceof PacketPlayInUseEntity) {
            // The packet is encoded into a fresh buffer so that its entity id and action can be
            // read back in wire order: entity id first, then the action.
            PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
            PacketPlayInUseEntity.a.encode(serializer, (PacketPlayInUseEntity) packet);
            int entityId = serializer.l();
            String action = serializer.b(actionClass).toString();
            serializer.release(); //IMPORTANT!

            // The action's enum name is passed on as a string and compared against "ATTACK" later.
            handleInteractPacket(player, entityId, action);
        }

        return null;
    }

    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {

        if (player == null || !player.isOnline()) return null;

        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook packetPlayOutEntityLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;

                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                // Only the entity id and onGround flag are kept here; the rotation bytes between
                // them are skipped because they are recomputed for this player.
                PacketPlayOutEntity.PacketPlayOutEntityLook.j.encode(serializer, packetPlayOutEntityLook);

                int entityId = serializer.l();
                serializer.x();
                serializer.x();
                boolean onGround = serializer.readBoolean();
                serializer.release(); //IMPORTANT!

                // Only NPCs rendered for this viewer match; packets for any other entity fall
                // through to the null return.
                SnakeNPC snakeNPC = getSnakeNPC(player, entityId);

                if (snakeNPC == null) return null;
                if (!snakeNPC.getSettings().getLookSettings().isLookClose()) return null;

                // The replacement keeps the decoded onGround flag and the NPC's entity id but
                // recomputes pitch and yaw toward this viewer.
                return entityLook(player, snakeNPC, onGround);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                PacketPlayOutEntityHeadRotation.a.encode(serializer, packetPlayOutEntityHeadRotation);

                int entityId = serializer.l();
                serializer.x();

                SnakeNPC snakeNPC = getSnakeNPC(player, entityId);

                if (snakeNPC == null) return null;
                if (!snakeNPC.getSettings().getLookSettings().isLookClose()) return null;

                // Unlike the look packet, only yaw is recomputed, since the head-rotation packet
                // carries a single angle.
                return entityHeadRotation(player, snakeNPC);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket) {
            try {
                ClientboundPlayerInfoUpdatePacket packetPlayOutPlayerInfo = (ClientboundPlayerInfoUpdatePacket) packet;
                // Only packets whose action set contains ClientboundPlayerInfoUpdatePacket.a.a are
                // rewritten.
                if (!packetPlayOutPlayerInfo.b().contains(ClientboundPlayerInfoUpdatePacket.a.a)) return null;

                List<ClientboundPlayerInfoUpdatePacket.b> entries = packetPlayOutPlayerInfo.e();
                for (ClientboundPlayerInfoUpdatePacket.b entry : entries) {
                    if (entry == null) continue;
                    // Entries are matched by profile UUID rather than entity id, using the UUID
                    // overload of getSnakeNPC.
                    SnakeNPC snakeNPC = getSnakeNPC(player, entry.a());
                    if (snakeNPC == null) continue;
                    // MOB NPCs carry no player profile, so their entries are passed over.
                    if (snakeNPC.getType() == NPCType.MOB) continue;
                    // The first matching entry decides the rewrite; the returned packet then holds
                    // only that NPC's entry.
                    return handleProfile(player, snakeNPC, entry, packetPlayOutPlayerInfo);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (packet instanceof PacketPlayOutEntityMetadata) {
            PacketPlayOutEntityMetadata metadata = (PacketPlayOutEntityMetadata) packet;
            // Wrap it in a registry-aware buffer.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), IRegistryCustom.b);
            PacketPlayOutEntityMetadata.a.encode(buffer, metadata);
            // The entity id is read from the head of the encoded metadata, and the buffer is
            // released before the packet is processed further.
            boolean isHologram = isHologram(buffer.l());
            buffer.release();
            if (!isHologram) return null;
            return handleHologram(player, metadata);
        }

        return null;
    }

    /**
     * Returns the same packet object with its item list rebuilt. Each source item adds exactly one
     * item to data, so data is empty only when the packet had no items.
     */
    @SuppressWarnings("all")
    private Packet<?> handleHologram(Player bukkitPlayer, PacketPlayOutEntityMetadata packet) {
        List<DataWatcher.c<?>> metaFromPacket = packet.e();
        List<DataWatcher.c<?>> data = new ArrayList<>();
        for (DataWatcher.c<?> dataWatcherItem : metaFromPacket) {
            // Only items whose a() equals 2 are inspected; all others, and null items, are copied
            // through unchanged.
            if (dataWatcherItem == null || dataWatcherItem.a() != 2) {
                data.add(dataWatcherItem);
                continue;
            }

            RegistryFriendlyByteBuf bufData = new RegistryFriendlyByteBuf(Unpooled.buffer(), IRegistryCustom.b);
            PacketPlayOutEntityMetadata.a.encode(bufData, packet);
            IChatBaseComponent chatBaseComponent;
            try {
                bufData.p();
                // The value is expected to be an Optional holding a component; a failing cast or
                // read keeps the original item.
                chatBaseComponent = (IChatBaseComponent) ((Optional<?>)dataWatcherItem.c()).orElse(null);
            } catch (Exception e) {
                e.printStackTrace();
                data.add(dataWatcherItem);
                continue;
            }

            if (chatBaseComponent != null) {
                String raw = chatBaseComponent.getString();
                if (raw == null || raw.isEmpty()) {
                    data.add(dataWatcherItem);
                    continue;
                }
                // Placeholders are resolved for this viewer, so the same hologram can show
                // different text to different players.
                String finalRaw = serverNPC.applyPlaceholders(bukkitPlayer, raw);
                // An empty or unchanged result keeps the original item, so no new value object is
                // built when nothing differs.
                if (finalRaw == null || finalRaw.isEmpty() || finalRaw.equals(raw)) {
                    data.add(dataWatcherItem);
                    continue;
                }


                chatBaseComponent = IChatBaseComponent.b(finalRaw);

                // The replacement item is built by PacketHelper from the original item and the new
                // text, wrapped in Optional.
                data.add(PacketHelper.createModifiedDataValue(dataWatcherItem, Optional.of(chatBaseComponent)));
            } else {
                data.add(dataWatcherItem);
            }
        }
        if (data.isEmpty()) return null;

        // The list is cleared only after data has been fully built, so the items read above are
        // never lost mid-loop.
        packet.e().clear();
        packet.e().addAll(data);

        return packet;
    }

    /**
     * Looks up the NPC first, then drops the click when the player already has one queued.
     */
    private void handleInteractPacket(Player player, int entityId, String action) {
        SnakeNPC snakeNPC = getSnakeNPC(player, entityId);

        if (snakeNPC == null) return;
        if (delay.contains(player.getUniqueId())) return;

        // Every action other than "ATTACK" counts as a right click, so interact and interact-at
        // both map to RIGHT_CLICK.
        ClickType clickType = action.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;

        // The id is added before scheduling, so a second packet arriving before the task runs is
        // dropped.
        delay.add(player.getUniqueId());
        // The event is fired through the Bukkit scheduler so that it runs on the server thread and
        // not inside packet handling.
        Bukkit.getScheduler().runTask(serverNPC, new TaskCallClickEvent(new NPCInteractEvent(player, clickType, snakeNPC), this));

    }

    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player player, SnakeNPC snakeNPC) {
        double yaw = calculateView(player.getLocation().clone(), snakeNPC.getLocation().clone())
                .get(1);

        // Yaw in degrees is scaled to a byte of 256 steps per turn: 90 gives 64, while 270 gives
        // 192, which the byte cast wraps to -64.
        return new PacketPlayOutEntityHeadRotation(new FakeEntity(EntityTypes.by, snakeNPC.getEntityID()),
                (byte) (int) (yaw * 256.0 / 360.0));
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC snakeNPC, boolean onGround) {
        List<Double> list = calculateView(player.getLocation().clone(), snakeNPC.getLocation().clone());

        double pitch = list.get(0);
        double yaw = list.get(1);

        // Both angles use the same 256-per-turn scaling; a pitch of -45 becomes -32.
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(snakeNPC.getEntityID(),
                (byte) (int) (yaw * 256.0 / 360.0), (byte) (int) (pitch * 256.0 / 360.0), onGround);
    }

    /**
     * This returns [pitch, yaw] from the NPC toward the player. The pitch is shifted by -90 so
     * that level is 0. When diffX and diffZ are both 0, diffXZ is 0 and the acos result is NaN.
     */
    private List<Double> calculateView(Location playerLoc, Location entityLoc) {
        double diffX = playerLoc.getX() - entityLoc.getX();
        double diffY = playerLoc.getY() - entityLoc.getY();
        double diffZ = playerLoc.getZ() - entityLoc.getZ();
        double diffXZ = Math.sqrt(diffX * diffX + diffZ * diffZ);
        double newDiff = Math.sqrt((diffXZ * diffXZ) + diffY * diffY);
        // For an NPC at the origin and a player at (0, 0, 5), diffXZ is 5 and acos(0) gives 90,
        // and the final subtraction of 90 gives a yaw of 0.
        double yaw = Math.acos(diffX / diffXZ) * 180.0 / Math.PI;
        // With diffY 5 and diffXZ 5, acos(0.707) is 45 and the shift gives a pitch of -45, so a
        // player above the NPC yields a negative pitch.
        double pitch = Math.acos(diffY / newDiff) * 180.0 / Math.PI + -90.0;
        if (diffZ < 0.0) {
            // acos only covers 0 to 180, so negative Z mirrors the angle: for a player at (0, 0,
            // -5) the yaw of 90 becomes 270, and 180 after the subtraction.
            yaw += (Math.abs(180.0 - yaw)) * 2.0;
        }
        return Arrays.asList(pitch, yaw - 90.0);
    }
    @SuppressWarnings("all")
    @SneakyThrows
    private ClientboundPlayerInfoUpdatePacket handleProfile(Player player, SnakeNPC snakeNPC, ClientboundPlayerInfoUpdatePacket.b entry, ClientboundPlayerInfoUpdatePacket packet) {
        // Replaces the packet's entries with a single entry carrying the NPC's skin profile.
        try {
            // Either placeholder makes the NPC copy the viewer's own profile, and no skin event is
            // fired.
            boolean copyViewerProfile = snakeNPC.getSkin().equalsIgnoreCase("%player_name%") || snakeNPC.getSkin().equalsIgnoreCase("%player%");

            List<ClientboundPlayerInfoUpdatePacket.b> entries = new ArrayList<>(packet.e());
            entries.clear();

            GameProfile playerProfile = ((CraftPlayer) player).getProfile();

            GameProfile gameProfile;
            if (copyViewerProfile) {
                gameProfile = Reflection.cloneProfile(snakeNPC.getUUID(), snakeNPC.getDisplayName(), playerProfile);
            } else {
                NPCSkinRequestEvent skinRequestEvent = new NPCSkinRequestEvent(player, snakeNPC);
                Bukkit.getPluginManager().callEvent(skinRequestEvent);
                // When no listener supplies skin data, the packet is returned unchanged with all
                // its original entries.
                if (skinRequestEvent.getSkinData() == null) {
                    return packet;
                }
                // The profile keeps the NPC's UUID and display name, so the client links it to the
                // spawned NPC entity.
                gameProfile = Reflection.createGameProfile(snakeNPC.getUUID(), snakeNPC.getDisplayName(), skinRequestEvent.getSkinData());
            }

            // The new entry keeps entry.f() and entry.g() from the original and takes its UUID
            // from the new profile.
            ClientboundPlayerInfoUpdatePacket.b addData = new ClientboundPlayerInfoUpdatePacket.b(gameProfile.getId(), gameProfile, false, 0, EnumGamemode.e, entry.f(), entry.g());
            entries.add(addData);

            // The entries list is replaced by reflection, found as the packet's declared field of
            // type List.
            Field field = PacketHelper.getDeclaredFieldByClass(packet.getClass(), List.class);
            if (field == null) {
                throw new IllegalStateException("Failed to find the entries field in ClientboundPlayerInfoUpdatePacket");
            }

            field.set(packet, entries);

        } catch (Throwable ex) {
            throw ex;
        }

        return packet;
    }

    public boolean isHologram(int entityID) {
        return npcApi.isHologram(entityID);
    }

    /**
     * Linear scan over the NPCs in the viewer's world, skipping null, deleted and unrendered ones.
     * It returns the first NPC whose entity id matches, or null when none does.
     */
    public SnakeNPC getSnakeNPC(Player player, int entityID) {
        SnakeNPC npc = null;
        final UUID playerUUID = player.getUniqueId();
        Iterator<SnakeNPC> it = this.npcApi.iterateNPCFromWorld(player.getWorld());
        while (it.hasNext()) {
            SnakeNPC next = it.next();
            if (next == null) continue;
            if (next.isDeleted()) continue;
            int globalId = next.getEntityID();

            // Not rendered by player.
            if (!next.getRendered().contains(playerUUID)) continue;
            if (globalId != entityID) continue;

            npc = next;
            break;
        }

        return npc;
    }

    /**
     * Same scan as the entity-id overload, matched by NPC UUID; Objects.equals makes a null UUID
     * match only an NPC whose UUID is also null.
     */
    public SnakeNPC getSnakeNPC(Player player, UUID uuid) {
        SnakeNPC npc = null;
        final UUID playerUUID = player.getUniqueId();
        Iterator<SnakeNPC> it = this.npcApi.iterateNPCFromWorld(player.getWorld());
        while (it.hasNext()) {
            SnakeNPC next = it.next();
            if (next == null) continue;
            if (next.isDeleted()) continue;
            UUID globalId = next.getUUID();

            // Not rendered by player.
            if (!next.getRendered().contains(playerUUID)) continue;
            if (!Objects.equals(globalId, uuid)) continue;

            npc = next;
            break;
        }

        return npc;
    }

    public Set<UUID> getDelay() {
        return delay;
    }
}
