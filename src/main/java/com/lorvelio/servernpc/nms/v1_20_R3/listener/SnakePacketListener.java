/*
 * Intercepts one player's packets in both directions so that NPCs behave per viewer. Incoming
 * use-entity packets become an NPCInteractEvent fired from a scheduled task, throttled by the
 * shared delay set. Outgoing look and head-rotation packets for an NPC with look-close enabled are
 * replaced with angles aimed at the viewer, player-info packets get the NPC's skin profile, and
 * metadata for holograms gets placeholders filled for that viewer. Each handler writes the packet
 * into a throwaway buffer to read its fields back, then maps the entity id or UUID to an NPC
 * rendered for that player.
 */
package com.lorvelio.servernpc.nms.v1_20_R3.listener;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_20_R3.task.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_20_R3.utility.PacketHelper;
import com.lorvelio.servernpc.nms.v1_20_R3.utility.SPacketListener;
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
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class SnakePacketListener extends SPacketListener {

    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * UUIDs of players whose click is pending; while a UUID is present, further use-entity packets
     * from that player are ignored. It is exposed through getDelay and the click task is handed
     * this listener; nothing in this class removes entries.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());
    /**
     * Type of the action value read from a use-entity packet; only its toString result is used,
     * compared with ATTACK.
     */
    private final Class actionClass;

    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();

        try {
            // Loaded once by name; if the class is absent the constructor fails with a
            // RuntimeException and no listener is created.
            this.actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity$b");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        // Every path returns null, so incoming packets are only observed here, never replaced.
        if (player == null || !player.isOnline()) return null;
        if (packet instanceof PacketPlayInUseEntity) {
            PacketPlayInUseEntity useEntity = (PacketPlayInUseEntity) packet;
            // The packet is written into a fresh unpooled buffer and read back in write order:
            // first the int from n(), taken as the entity id, then a value of actionClass read
            // with b().
            PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
            useEntity.a(packetDataSerializer);
            int entityId = packetDataSerializer.n();

            Object action = packetDataSerializer.b(actionClass);
            String actionName = action.toString();
            // Released before handling, since only the id and the action name are kept.
            packetDataSerializer.release();
            handleInteractPacket(player, entityId, actionName);
        }
        return null;
    }

    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {
        if (player == null || !player.isOnline()) return null;
        // The look packet is decoded only for its entity id and on-ground flag; yaw and pitch are
        // recomputed rather than read.
        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook packetPlayOutEntityLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;
                PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
                packetPlayOutEntityLook.a(packetDataSerializer);
                int entityId = packetDataSerializer.n();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                packetDataSerializer.skipBytes(2);
                boolean onGround = packetDataSerializer.readBoolean();
                packetDataSerializer.release();
                SnakeNPC npc = getSnakeNPC(player, entityId);
                // Entities that are not an NPC rendered for this player, or NPCs without
                // look-close, yield null and the packet is not replaced.
                if (npc == null) return null;
                if (!npc.getSettings().getLookSettings().isLookClose()) return null;
                return entityLook(player, npc, onGround);
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        } else if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation packetPlayOutEntityHeadRotation = (PacketPlayOutEntityHeadRotation) packet;
                PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
                packetPlayOutEntityHeadRotation.a(packetDataSerializer);
                int entityId = packetDataSerializer.n();
                // After the id, D() is called, and the buffer is then handed to entityHeadRotation
                // to be written into rather than released.
                packetDataSerializer.D();
                SnakeNPC npc = getSnakeNPC(player, entityId);
                if (npc == null) return null;
                if (!npc.getSettings().getLookSettings().isLookClose()) return null;
                return entityHeadRotation(player, npc, packetDataSerializer);
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket) {
            try {
                ClientboundPlayerInfoUpdatePacket playerInfoUpdatePacket = (ClientboundPlayerInfoUpdatePacket) packet;
                // Only packets whose action set contains ClientboundPlayerInfoUpdatePacket.a.a are
                // rewritten.
                if (!playerInfoUpdatePacket.a().contains(ClientboundPlayerInfoUpdatePacket.a.a)) return null;
                List<ClientboundPlayerInfoUpdatePacket.b> dataList = playerInfoUpdatePacket.d();
                for (ClientboundPlayerInfoUpdatePacket.b data : dataList) {
                    if (data == null) continue;
                    SnakeNPC npc = getSnakeNPC(player, data.a());
                    if (npc == null) continue;
                    // MOB NPCs are skipped; the first non-MOB NPC entry decides the whole packet,
                    // so later entries are never examined.
                    if (npc.getType() == NPCType.MOB) continue;
                    return handleProfile(player, npc, data, playerInfoUpdatePacket);
                }
                return null;
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        } else if (packet instanceof PacketPlayOutEntityMetadata) {
            PacketPlayOutEntityMetadata metadata = (PacketPlayOutEntityMetadata) packet;
            PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
            metadata.a(packetDataSerializer);
            // Holograms are recognised only by the entity id, the first n() value of the written
            // packet.
            boolean isHologram = isHologram(packetDataSerializer.n());
            packetDataSerializer.release();
            if (!isHologram) return null;
            return handleHologram(player, metadata);
        }
        return null;
    }

    private Packet<?> handleHologram(Player player, PacketPlayOutEntityMetadata packet) {
        // Rebuilds the value list in order, copying each entry unchanged except index 2 values
        // whose text changes after placeholders, so the list is empty only when the packet had no
        // values.
        List<DataWatcher.b<?>> modifiedList = new ArrayList<>();
        for (DataWatcher.b<?> dataValue : packet.d()) {
            if (dataValue == null) {
                modifiedList.add(dataValue);
                continue;
            }
            int index = dataValue.a();
            if (index != 2) {
                modifiedList.add(dataValue);
                continue;
            }
            PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
            dataValue.a(serializer);
            IChatBaseComponent component;
            try {
                // s() is called before l(), whose result is cast to a chat component; any
                // exception there keeps the original entry.
                serializer.s();
                component = (IChatBaseComponent) serializer.l();
            } catch (Exception e) {
                e.printStackTrace();
                modifiedList.add(dataValue);
                continue;
            }
            if (component == null) {
                modifiedList.add(dataValue);
                continue;
            }

            String text = component.getString();
            if (text == null || text.isEmpty()) {
                modifiedList.add(dataValue);
                continue;
            }
            String result = serverNPC.applyPlaceholders(player, text);
            // Only a non-empty result that differs from the original replaces the entry; text
            // without placeholders comes back equal and is kept as sent.
            if (result == null || result.isEmpty() || result.equals(text)) {
                modifiedList.add(dataValue);
                continue;
            }
            Optional<IChatBaseComponent> optional = Optional.of(IChatBaseComponent.b(result));
            modifiedList.add(PacketHelper.createModifiedDataValue(dataValue, optional));
        }
        if (modifiedList.isEmpty()) return null;
        // The packet's own list is cleared and refilled, so the same packet object goes out
        // carrying the modified values.
        packet.d().clear();
        packet.d().addAll(modifiedList);
        return packet;
    }

    private void handleInteractPacket(Player player, int entityId, String action) {
        SnakeNPC npc = getSnakeNPC(player, entityId);
        if (npc == null) return;
        // Clicks on unknown entities don't touch delay, and a second click while the UUID is still
        // in delay is dropped.
        if (delay.contains(player.getUniqueId())) return;
        // Any action whose name is not exactly ATTACK counts as a right click.
        ClickType clickType = action.equals("ATTACK") ? ClickType.LEFT_CLICK : ClickType.RIGHT_CLICK;
        delay.add(player.getUniqueId());
        // The event is fired from a task on the server scheduler instead of inside the packet
        // handler.
        Bukkit.getScheduler().runTask(serverNPC, new TaskCallClickEvent(new NPCInteractEvent(player, clickType, npc), this));
    }

    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player player, SnakeNPC npc, PacketDataSerializer packetDataSerializer) {
        // Head rotation needs only the yaw, index 1 of calculateView's list.
        double yaw = calculateView(player.getLocation().clone(), npc.getLocation().clone()).get(1);
        packetDataSerializer.c(npc.getEntityID());
        // Degrees map to 256 steps per turn: yaw 90 gives 64, and yaw 180 gives 128, which the
        // byte cast wraps to -128.
        packetDataSerializer.k((byte) ((int) (yaw * 256.0D / 360.0D)));
        return new PacketPlayOutEntityHeadRotation(packetDataSerializer);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC npc, boolean onGround) {
        List<Double> angles = calculateView(player.getLocation().clone(), npc.getLocation().clone());
        double pitch = angles.get(0);
        double yaw = angles.get(1);
        return new PacketPlayOutEntity.PacketPlayOutEntityLook(npc.getEntityID(), (byte) ((int) (yaw * 256.0D / 360.0D)), (byte) ((int) (pitch * 256.0D / 360.0D)), onGround);
    }

    /**
     * Returns pitch then yaw, in degrees, for an entity at location2 to face location; dx, dy and
     * dz are the offsets from the NPC to the player.
     */
    private List<Double> calculateView(Location location, Location location2) {
        double dx = location.getX() - location2.getX();
        double dy = location.getY() - location2.getY();
        double dz = location.getZ() - location2.getZ();
        // When the player is straight above or below, dx and distanceXZ are both 0, the division
        // gives NaN, and the later (int) casts turn NaN into 0.
        double distanceXZ = Math.sqrt(dx * dx + dz * dz);
        double distanceY = Math.sqrt(distanceXZ * distanceXZ + dy * dy);
        // Example: player one block on +z (dx 0, dz 1) gives acos(0) = 90, returned yaw 0; one
        // block on -z gives 90 + |180 - 90| * 2 = 270, returned 180; one block on +x gives acos(1)
        // = 0, returned -90.
        double yaw = (Math.acos(dx / distanceXZ) * 180.0D / Math.PI);
        // A level player gives pitch 0; a player directly below (dy -1) gives acos(-1) = 180,
        // minus 90, so pitch 90.
        double pitch = (Math.acos(dy / distanceY) * 180.0D / Math.PI) - 90.0D;
        if (dz < 0.0D) yaw += Math.abs(180.0D - yaw) * 2.0D;
        return Arrays.asList(pitch, yaw - 90.0D);
    }

    private ClientboundPlayerInfoUpdatePacket handleProfile(Player player, SnakeNPC npc, ClientboundPlayerInfoUpdatePacket.b data, ClientboundPlayerInfoUpdatePacket info) {
        boolean thisPlayer = false;
        // The skins %player_name% and %player%, matched in any case, make the NPC reuse the
        // viewer's own profile under the NPC's UUID and display name.
        if (npc.getSkin().equalsIgnoreCase("%player_name%") || npc.getSkin().equalsIgnoreCase("%player%")) thisPlayer = true;

        // Copying info.d() and then clearing yields an empty, independent list, so the rewritten
        // packet carries only the NPC's entry.
        List<ClientboundPlayerInfoUpdatePacket.b> entries = new ArrayList<>(info.d());
        entries.clear();
        GameProfile profile = ((CraftPlayer) player).getProfile();
        GameProfile newGameProfile;
        if (thisPlayer) {
            newGameProfile = Reflection.cloneProfile(npc.getUUID(), npc.getDisplayName(), profile);
        } else {
            NPCSkinRequestEvent event = new NPCSkinRequestEvent(player, npc);
            Bukkit.getPluginManager().callEvent(event);
            // If no listener supplies skin data, the packet is returned unchanged.
            if (event.getSkinData() == null) return info;
            newGameProfile = Reflection.createGameProfile(npc.getUUID(), npc.getDisplayName(), event.getSkinData());
        }
        // The new entry uses the profile's id and profile with false, 0 and EnumGamemode.e,
        // keeping data.f() and data.g() from the original entry.
        entries.add(new ClientboundPlayerInfoUpdatePacket.b(newGameProfile.getId(), newGameProfile, false, 0, EnumGamemode.e, data.f(), data.g()));

        // The list is stored by reflection into the List-typed field that PacketHelper finds; a
        // missing field throws IllegalStateException, and a failed set is rethrown unchecked
        // through sneakyThrow.
        Field entriesField = PacketHelper.getDeclaredFieldByClass(info.getClass(), List.class);
        if (entriesField == null) {
            throw new IllegalStateException("Failed to find the entries field in ClientboundPlayerInfoUpdatePacket");
        } else {
            try {
                entriesField.set(info, entries);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }
        return info;
    }

    public boolean isHologram(int entityID) {
        return npcApi.isHologram(entityID);
    }

    /**
     * Linear scan of the NPCs in the player's world, skipping null and deleted ones; returns the
     * first whose entity id matches and whose rendered set holds the player, else null, and it
     * runs for each handled packet.
     */
    public SnakeNPC getSnakeNPC(Player player, int id) {
        SnakeNPC toReturn = null;
        UUID uuid = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());
        while (iterator.hasNext()) {
            SnakeNPC npc = iterator.next();
            if (npc == null || npc.isDeleted()) continue;
            int npcEntityId = npc.getEntityID();
            if (npc.getRendered().contains(uuid) && npcEntityId == id) {
                toReturn = npc;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Same scan as the id lookup, matching by UUID with Objects.equals, so a null uuid matches
     * only an NPC whose UUID is also null.
     */
    public SnakeNPC getSnakeNPC(Player player, UUID uuid) {
        SnakeNPC toReturn = null;
        UUID playerUUID = player.getUniqueId();
        Iterator<SnakeNPC> iterator = npcApi.iterateNPCFromWorld(player.getWorld());
        while (iterator.hasNext()) {
            SnakeNPC npc = iterator.next();
            if (npc == null || npc.isDeleted()) continue;
            UUID npcUUID = npc.getUUID();
            if (npc.getRendered().contains(playerUUID) && Objects.equals(npcUUID, uuid)) {
                toReturn = npc;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Returns the live synchronized set, so a caller removing a UUID lets that player's clicks
     * through again.
     */
    public Set<UUID> getDelay() {
        return delay;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
