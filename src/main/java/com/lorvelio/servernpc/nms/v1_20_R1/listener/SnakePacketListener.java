/*
 * Intercepts a player's packets and rewrites those that concern NPCs this player has rendered.
 * Incoming use-entity packets are decoded to an entity id and an action, matched to an NPC, and
 * turned into an NPCInteractEvent run on the server scheduler, with the shared delay set dropping
 * repeats for a player. Outgoing look and head-rotation packets for look-close NPCs are rebuilt so
 * the NPC faces the viewer, using angles from calculateView. Player-info add packets for non-mob
 * NPCs get a profile cloned from the viewer or supplied through NPCSkinRequestEvent, and hologram
 * metadata gets its name placeholders resolved for the viewer. Packet fields are read by
 * serializing the packet into a temporary buffer and reading back its leading values.
 */
package com.lorvelio.servernpc.nms.v1_20_R1.listener;

import com.lorvelio.npcapi.IServerNPC;
import com.lorvelio.npcapi.NPCApi;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.enums.ClickType;
import com.lorvelio.npcapi.enums.NPCType;
import com.lorvelio.npcapi.events.NPCInteractEvent;
import com.lorvelio.npcapi.events.NPCSkinRequestEvent;
import com.lorvelio.npcapi.reflection.Reflection;
import com.lorvelio.servernpc.nms.v1_20_R1.task.TaskCallClickEvent;
import com.lorvelio.servernpc.nms.v1_20_R1.utility.PacketHelper;
import com.lorvelio.servernpc.nms.v1_20_R1.utility.SPacketListener;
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
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class SnakePacketListener extends SPacketListener {

    private final IServerNPC serverNPC;
    private final NPCApi npcApi;
    /**
     * Holds players whose click is still pending; packet threads check and add to it, and getDelay
     * hands the same set to other code, so it is wrapped to make single calls synchronized.
     */
    private final Set<UUID> delay = Collections.synchronizedSet(new HashSet<>());

    /**
     * Enum type of the use-entity action, passed to serializer.b to read the action after the
     * entity id; its constant's toString is compared with ATTACK.
     */
    private final Class actionClass;

    /**
     * The action class is looked up by name once here, and a missing class is rethrown unchecked,
     * so the listener cannot be constructed without it.
     */
    public SnakePacketListener(IServerNPC serverNPC) {
        this.serverNPC = serverNPC;
        this.npcApi = serverNPC.getApi();

        try {
            this.actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayInUseEntity$b");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The use-entity packet is written to a fresh buffer; the first varint is the target entity id
     * and the next value is the action enum. The buffer is released before the lookup, and this
     * method returns null for every packet.
     */
    @Override
    public Packet<?> onPacketRead(Player player, Packet<?> packet) {
        if (player == null) return null;
        if (!player.isOnline()) return null;

        if (packet instanceof PacketPlayInUseEntity) {
            PacketPlayInUseEntity playInUseEntity = (PacketPlayInUseEntity) packet;

            PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
            playInUseEntity.a(serializer);

            int entityID = serializer.m();
            String action = serializer.b(actionClass).toString();
            serializer.release();

            this.handleInteractPacket(player, entityID, action);
        }

        return null;
    }

    /**
     * Each branch decodes the entity id from the serialized packet and acts only on NPCs rendered
     * for this player; the first three branches print any exception and return null.
     */
    @Override
    public Packet<?> onPacketWrite(Player player, Packet<?> packet) {
        if (player == null) return null;
        if (!player.isOnline()) return null;

        if (packet instanceof PacketPlayOutEntity.PacketPlayOutEntityLook) {
            try {
                PacketPlayOutEntity.PacketPlayOutEntityLook entityLook = (PacketPlayOutEntity.PacketPlayOutEntityLook) packet;

                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                entityLook.a(serializer);

                int entity_id = serializer.m();
                // The yaw and pitch bytes lie between the id and the on-ground flag.
                serializer.skipBytes(2);
                boolean onGround = serializer.readBoolean();
                serializer.release();

                SnakeNPC snakeNPC = this.getSnakeNPC(player, entity_id);

                if (snakeNPC == null) return null;
                if (!snakeNPC.getSettings().getLookSettings().isLookClose()) return null;

                return entityLook(player, snakeNPC, onGround);
            } catch (Exception error) {
                error.printStackTrace();
            }
            return null;
        }
        if (packet instanceof PacketPlayOutEntityHeadRotation) {
            try {
                PacketPlayOutEntityHeadRotation entityHeadRotation = (PacketPlayOutEntityHeadRotation) packet;

                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                entityHeadRotation.a(serializer);

                int entity_id = serializer.m();
                // clear() resets both indices, so this same buffer becomes the empty write target
                // from which entityHeadRotation builds the replacement packet.
                serializer.clear();

                SnakeNPC snakeNPC = this.getSnakeNPC(player, entity_id);

                if (snakeNPC == null) return null;
                if (!snakeNPC.getSettings().getLookSettings().isLookClose()) return null;

                return entityHeadRotation(player, snakeNPC, serializer);
            } catch (Exception error) {
                error.printStackTrace();
            }
            return null;
        }

        // Only packets whose actions include ClientboundPlayerInfoUpdatePacket.a.a are inspected.
        // The first entry matching a rendered player-type NPC decides the result.
        if (packet instanceof ClientboundPlayerInfoUpdatePacket) {
            try {
                ClientboundPlayerInfoUpdatePacket updatePacket = (ClientboundPlayerInfoUpdatePacket) packet;
                if (!updatePacket.a().contains(ClientboundPlayerInfoUpdatePacket.a.a)) {
                    return null;
                }
                for (Object obj : updatePacket.c()) {
                    ClientboundPlayerInfoUpdatePacket.b entry = (ClientboundPlayerInfoUpdatePacket.b) obj;
                    if (entry == null) continue;

                    SnakeNPC snakeNPC = this.getSnakeNPC(player, entry.a());

                    if (snakeNPC == null || snakeNPC.getType() == NPCType.MOB) continue;
                    return this.handleCloneProfile(player, snakeNPC, entry, updatePacket);
                }
                return null;
            } catch (Exception error) {
                error.printStackTrace();
            }
            return null;
        }

        if (packet instanceof PacketPlayOutEntityMetadata) {
            PacketPlayOutEntityMetadata entityMetadata = (PacketPlayOutEntityMetadata) packet;

            PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
            entityMetadata.a(serializer);
            int entity_id = serializer.m();
            serializer.release();

            // Only ids that NPCApi reports as holograms are rewritten; metadata for other entities
            // yields null.
            boolean isHolo = this.isHologram(entity_id);

            if (!isHolo) return null;

            return this.handleHologram(player, entityMetadata);
        }
        return null;
    }

    /**
     * Rebuilds the value list in order, keeping every value except an id 2 value whose text
     * changes after placeholder substitution, which is swapped for a copy holding the parsed text
     * as a literal component. The packet's own list is refilled and the same packet returned; an
     * empty input list gives null.
     */
    private Packet<?> handleHologram(Player player, PacketPlayOutEntityMetadata entityMetadata) {
        List<DataWatcher.b> newListValues = new ArrayList<>();

        for (DataWatcher.b dataWatcherObject : entityMetadata.c()) {
            if (dataWatcherObject != null && dataWatcherObject.a() == 2) {
                PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
                dataWatcherObject.a(serializer);
                IChatBaseComponent component = null;
                try {
                    serializer.s();
                    component = serializer.l();
                } catch (Exception error) {
                    error.printStackTrace();
                    newListValues.add(dataWatcherObject);
                    continue;
                }
                if (component == null || component.getString() == null
                        || component.getString().isEmpty()) {
                    newListValues.add(dataWatcherObject);
                    continue;
                }
                String name = component.getString();
                String parsed = serverNPC.applyPlaceholders(player, name);

                // Text without placeholders comes back equal, so the original value is reused
                // rather than copied.
                if (parsed == null || parsed.isEmpty() || parsed.equals(name)) {
                    newListValues.add(dataWatcherObject);
                    continue;
                }
                newListValues.add(PacketHelper.createModifiedDataValue(
                        dataWatcherObject,
                        Optional.of(IChatBaseComponent.b(parsed))
                ));
                continue;
            }
            newListValues.add(dataWatcherObject);
        }

        if (newListValues.isEmpty()) {
            return null;
        }
        entityMetadata.c().clear();
        entityMetadata.c().addAll(newListValues);

        return entityMetadata;
    }

    /**
     * Looks up the NPC rendered for this player with the clicked entity id; clicks on other
     * entities, or by a player already in the delay set, are ignored.
     */
    private void handleInteractPacket(Player player, int entity_id, String action) {
        SnakeNPC snakeNPC = this.getSnakeNPC(player, entity_id);
        if (snakeNPC == null) return;

        if (delay.contains(player.getUniqueId())) {
            return;
        }

        // Only the exact name ATTACK maps to LEFT_CLICK; every other action maps to RIGHT_CLICK.
        ClickType type = action.equals("ATTACK")
                ? ClickType.LEFT_CLICK
                : ClickType.RIGHT_CLICK;

        // The player is added before scheduling, so further use packets arriving before the task
        // runs are dropped; this class never removes the entry, and the task receives this
        // listener, whose getDelay exposes the set.
        delay.add(player.getUniqueId());
        Bukkit.getScheduler().runTask(serverNPC, new TaskCallClickEvent(new NPCInteractEvent(
                player,
                type,
                snakeNPC
        ), this));
    }

    /**
     * Writes the NPC's entity id as a varint and one yaw byte into the cleared buffer, then parses
     * the packet from it. Angles map 360 degrees to 256 steps: yaw 90 gives 64, and yaw 180 gives
     * 128, which as a byte wraps to -128.
     */
    private PacketPlayOutEntityHeadRotation entityHeadRotation(Player player, SnakeNPC snakeNPC, PacketDataSerializer serializer) {
        List<Double> viewValues = this.calculateView(player.getLocation().clone(), snakeNPC.getLocation().clone());
        double yaw = viewValues.get(1);

        serializer.d(snakeNPC.getEntityID());
        serializer.writeByte((byte) (yaw * 256.0f / 360.0f));

        return new PacketPlayOutEntityHeadRotation(serializer);
    }

    /**
     * Builds a new look packet for the NPC's entity id, keeping the on-ground flag read from the
     * original; a pitch of -45 becomes byte -32.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook entityLook(Player player, SnakeNPC snakeNPC, boolean onGround) {
        List<Double> viewValues = this.calculateView(player.getLocation().clone(), snakeNPC.getLocation().clone());

        double pitch = viewValues.get(0);
        double yaw = viewValues.get(1);

        return new PacketPlayOutEntity.PacketPlayOutEntityLook(snakeNPC.getEntityID(),
                (byte) (yaw * 256.0f / 360.0f),
                (byte) (pitch * 256.0f / 360.0f),
                onGround
        );
    }

    // Returns [pitch, yaw] in degrees for the NPC to face the viewer
    private List<Double> calculateView(Location entityViewer, Location entityResource) {
        double deltaX = entityViewer.getX() - entityResource.getX();
        double deltaY = entityViewer.getY() - entityResource.getY();
        double deltaZ = entityViewer.getZ() - entityResource.getZ();
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double distance = Math.sqrt(horizontalDistance * horizontalDistance + deltaY * deltaY);
        // acos only yields 0 to 180 degrees, so the sign of deltaZ below chooses which half-circle
        // the yaw lies in.
        double yaw = Math.acos(deltaX / horizontalDistance) * 180.0 / Math.PI;
        // Example: viewer 5 above and 5 away horizontally gives distance about 7.07, acos(0.707) =
        // 45, minus 90 = -45, a negative pitch tilting the head up.
        double pitch = Math.acos(deltaY / distance) * 180.0 / Math.PI - 90.0;
        if (deltaZ < 0.0) {
            // For deltaZ < 0 this equals 360 - yaw: a viewer at (0,0,-10) from an NPC at the
            // origin gives 90, then 270, then 180 after the offset below, facing -Z.
            yaw += Math.abs(180.0 - yaw) * 2.0;
        }
        // Subtracting 90 puts 0 on +Z: a viewer at (0,0,10) gives acos(0) = 90 and yaw 0, while a
        // viewer at (-10,0,0) gives 180 - 90 = 90.
        return Arrays.asList(pitch, yaw - 90.0);
    }

    /**
     * Replaces the packet's entries with a single entry for the NPC whose profile carries either
     * the viewer's profile data, when the skin is a player placeholder, or skin data from
     * NPCSkinRequestEvent; the same packet object is returned.
     */
    private ClientboundPlayerInfoUpdatePacket handleCloneProfile(Player player, SnakeNPC snakeNPC, ClientboundPlayerInfoUpdatePacket.b entry, ClientboundPlayerInfoUpdatePacket packet) {
        try {
            boolean shouldApply = snakeNPC.getSkin().equalsIgnoreCase("%player_name%")
                    || snakeNPC.getSkin().equalsIgnoreCase("%player%");

            // Copying then clearing leaves an empty list of the entry type; after the add it holds
            // only the rewritten entry, so any other entries in the packet are dropped.
            List<ClientboundPlayerInfoUpdatePacket.b> newList = new ArrayList<>(packet.c());
            newList.clear();
            GameProfile profile = ((CraftPlayer) player).getProfile();
            GameProfile gameProfile = null;
            if (shouldApply) {
                gameProfile = Reflection.cloneProfile(snakeNPC.getUUID(), snakeNPC.getDisplayName(), profile);
            } else {
                NPCSkinRequestEvent requestEvent = new NPCSkinRequestEvent(player, snakeNPC);
                Bukkit.getPluginManager().callEvent(requestEvent);
                // If no listener supplied skin data, the packet goes on unchanged.
                if (requestEvent.getSkinData() == null) return packet;
                gameProfile = Reflection.createGameProfile(snakeNPC.getUUID(), snakeNPC.getDisplayName(), requestEvent.getSkinData());
            }
            // The new entry uses the built profile's id, is unlisted with latency 0, and carries
            // over the original entry's f() and g() values.
            newList.add(new ClientboundPlayerInfoUpdatePacket.b(gameProfile.getId(), gameProfile, false, 0, EnumGamemode.e, entry.f(), entry.g()));
            // The entries are swapped by reflectively setting the List-typed field that
            // PacketHelper finds on the packet class, since the packet offers no setter here.
            Field entriesField = PacketHelper.getDeclaredFieldByClass(packet.getClass(), List.class);
            if (entriesField != null) {
                entriesField.set(packet, newList);
            } else {
                throw new IllegalStateException("Failed to find the entries field in ClientboundPlayerInfoUpdatePacket");
            }
            return packet;
        } catch (Throwable t) {
            // Any throwable, checked ones included, propagates unwrapped to onPacketWrite, whose
            // catch prints it if it is an Exception.
            throw sneakyThrow(t);
        }
    }

    public boolean isHologram(int entityID) {
        return this.npcApi.isHologram(entityID);
    }

    /**
     * Scans the NPCs of the player's world, skipping null and deleted ones, and returns the first
     * rendered for this player with the given entity id, or null when none matches.
     */
    public SnakeNPC getSnakeNPC(Player player, int entityID) {
        SnakeNPC snakeNPC = null;
        UUID uniqueID = player.getUniqueId();
        Iterator snakeNPCIterator = this.npcApi.iterateNPCFromWorld(player.getWorld());
        while (snakeNPCIterator.hasNext()) {
            SnakeNPC next = (SnakeNPC) snakeNPCIterator.next();
            if (next == null) continue;
            if (next.isDeleted()) continue;
            int npcEntityId = next.getEntityID();
            if (!next.getRendered().contains(uniqueID) ||
                    npcEntityId != entityID) continue;
            snakeNPC = next;
            break;
        }
        return snakeNPC;
    }

    /**
     * Same scan keyed by UUID, used for player-info entries whose a() is the profile id.
     */
    public SnakeNPC getSnakeNPC(Player player, UUID npcId) {
        SnakeNPC snakeNPC = null;
        UUID uniqueID = player.getUniqueId();
        Iterator snakeNPCIterator = this.npcApi.iterateNPCFromWorld(player.getWorld());
        while (snakeNPCIterator.hasNext()) {
            SnakeNPC next = (SnakeNPC) snakeNPCIterator.next();
            if (next == null) continue;
            if (next.isDeleted()) continue;
            UUID npcUUID = next.getUUID();
            if (!next.getRendered().contains(uniqueID) ||
                    !Objects.equals(npcUUID, npcId)) continue;
            snakeNPC = next;
            break;
        }
        return snakeNPC;
    }

    /**
     * Returns the live set rather than a copy, so callers read and change the same gate that
     * handleInteractPacket checks.
     */
    public Set<UUID> getDelay() {
        return delay;
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
