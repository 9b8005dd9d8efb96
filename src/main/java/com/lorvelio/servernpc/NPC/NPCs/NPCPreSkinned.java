/*
 * Shows a fake player NPC whose SkinData is fixed when the object is built, so show builds and
 * queues its packets at once with no lookup for each viewer. Seated spawning adds extra packets
 * only when the NPC's settings ask for it and Statics.BETA is set. rendered is the only viewer
 * state: show appends to it and hide removes from it. The head-turning math and skin updates
 * follow the same steps as the per-viewer NPC type.
 */
package com.lorvelio.servernpc.NPC.NPCs;

import com.google.common.collect.Lists;
import com.lorvelio.servernpc.Events.NPCDespawnEvent;
import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.NPC.Engine.PersonAccessor;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.NPC.Utilities.NPCSettings;
import com.lorvelio.servernpc.PacketFaker.Network.SnakeEnumProtocolDirection;
import com.lorvelio.servernpc.Packets.Queue.PacketSenderQueueTask;
import com.lorvelio.servernpc.Packets.Queue.SnakePacketQueue;
import com.lorvelio.servernpc.Packets.SnakePacket;
import com.lorvelio.servernpc.Packets.World.EntityWorldSpawnEvent;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Skins.SkinData;
import com.lorvelio.servernpc.Utils.Console;
import com.lorvelio.servernpc.Utils.PacketHelper;
import com.lorvelio.servernpc.Utils.Statics;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class NPCPreSkinned extends PersonAccessor implements SnakeNPC {

    private ServerNPC plugin;

    // Players being viewed
    private List<UUID> rendered;

    // Looking check
    private boolean isLooking = false;

    public NPCPreSkinned(ServerNPC plugin, String name, UUID entity, NPCSettings settings, SkinData skin, Location location, @Nullable SnakeHologram hologram) {
        // The skin goes straight to the base profile, and the id argument is a constant 0 rather
        // than a random one.
        super(plugin, name, entity, skin, location, settings, hologram, 0);
        plugin.getNpcManager().addSnakeNPC(this);
        this.plugin = plugin;

        this.rendered = Lists.newArrayList();
    }

    @Override
    public String getName() {
        return this.getProfileName();
    }

    @Override
    public void show(Player player) {
        plugin.debug("Spawning NPCPreSkinned(" + getProfileName() + ") to " + player.getName());

        List<SnakePacketQueue> queue = Lists.newArrayList();
        queue.add(new SnakePacketQueue(getAddTablistPacket(), player, false, 0));
        SnakePacket[] spawnPackets;

        // Seated spawning adds a seat entity, its rotation and the attach packet after the normal
        // spawn and metadata, all in the same queue entry.
        if (getNpcSettings().isSeated() && Statics.BETA) spawnPackets = new SnakePacket[]{getSpawnPacket(), getEntityMetadata(), getSeatedSpawnPacket(), getSeatedRotation(), getSeatedAttachPacket()};
        else {
            spawnPackets = new SnakePacket[]{getSpawnPacket(), getEntityMetadata()};
        }

        queue.add(new SnakePacketQueue(spawnPackets, player, false, 0));
        updateScore();
        queue.add(new SnakePacketQueue(getRotationPacket(), player, false, 0));
        queue.addAll(setEquipment(player));
        // Zero delay and a one-tick period, with entries in the order they were added above.
        new PacketSenderQueueTask(plugin, queue).runTaskTimer(plugin, 0L, 1L);

        new EntityWorldSpawnEvent(getNmsServer(), getNpcEntity(), new SnakeEnumProtocolDirection(SnakeEnumProtocolDirection.ProtocolDirection.SERVER));

        // There is no duplicate check, so two show calls list the viewer twice, while List.remove
        // in hide drops only one of them.
        rendered.add(player.getUniqueId());
    }

    @Override
    public void hide(Player player) {
        this.rendered.remove(player.getUniqueId());
        PacketHelper.sendPacket(player, this.getDespawnPacket());
        PacketHelper.sendPacket(player, this.getRemoveTablistPacket());

        // The event is fired on the main thread through the scheduler rather than from the calling
        // code.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().callEvent(new NPCDespawnEvent(player, this)));

        Console.debug("Removing NPCPreSkinned(" + getProfileName() + ") to " + player.getName());
    }

    @Override
    public void onLeave(Player player) {
        // No cache is kept for each viewer, so leaving only needs a hide.
        this.hide(player);
    }

    @Override
    public void setLocation(Location location) {
        super.setLocation(location);
        this.teleportEntity(location);
    }

    @Override
    public void lookAt(Player loc) {
        if (!getNpcSettings().isLookClose()) return;
        isLooking = true;
        // Clone locations
        Location fake = loc.getLocation().clone();
        Location loc_e = getLocation().clone();

        // Calculate
        double dx = fake.getX() - loc_e.getX();
        double dy = fake.getY() - loc_e.getY();
        double dz = fake.getZ() - loc_e.getZ();
        // With the viewer 5 blocks toward +Z and level (dx = 0, dy = 0), yaw is acos(0) = 90,
        // which becomes 0 after the shift, and pitch is 0.
        double dxz = Math.sqrt(dx * dx + dz * dz);
        double r = Math.sqrt(dxz * dxz + dy * dy);
        double yaw =  Math.acos(dx / dxz) * 180 / Math.PI;
        double pitch = Math.acos(dy / r) * 180 / Math.PI - 90.0;
        if (dz < 0.0)
            yaw += Math.abs(180.0 - yaw) * 2.0;
        yaw -= 90.0;

        // Rotate head
        if (Statics.clientSideLC) this.rotateHead(loc, (float) pitch, (float) yaw);
        else this.rotateHead((float) pitch, (float) yaw);
    }

    @Override
    public void updateSkin(SkinData skin) {
        // Despawns for current viewers before the profile is rebuilt with the new skin, then sends
        // the full spawn sequence again.
        broadcastPacket(getDespawnPacket());
        updateGameProfile(getProfileName(), getUuid(), skin);
        constructor(getLocation());

        broadcastPacket(getAddTablistPacket());
        broadcastPacket(getSpawnPacket());
        broadcastPacket(getSwingArmPacket());
        updateScore();
        broadcastPacket(getEntityMetadata());
        broadcastPacket(getRotationPacket());
    }

    @Override
    public void setDefaultLooking(Player p) {
        isLooking = false;
        this.resetEntityLook();
    }

    @Override
    public void delete() {
        plugin.getNpcManager().removeSnakeNPC(this);

        // Only players in the same world and within 80 blocks get a hide; unlike the per-viewer
        // type, rendered is left allocated.
        for (Player all : Bukkit.getOnlinePlayers()) {
            if (all.getWorld().getName().equals(Objects.requireNonNull(getLocation().getWorld()).getName())) {
                if (all.getLocation().distance(getLocation()) < 80) {
                    hide(all);
                }
            }
        }
        super.delete();
    }

    public ServerNPC getPlugin() {
        return plugin;
    }

    @Override
    public List<UUID> getRendered() {
        // Returns the live list, not a copy.
        return rendered;
    }

    @Override
    public boolean isLooking() {
        return isLooking;
    }
}
