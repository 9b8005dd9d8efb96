package com.lorvelio.servernpc.entities.entities;

import com.google.common.collect.Sets;
import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.npcapi.queue.SnakePacketQueue;
import com.lorvelio.npcapi.settings.NPCSettings;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.holograms.impl.snake.SnakeHologramImpl;
import com.lorvelio.servernpc.managers.TeamManager;
import com.lorvelio.servernpc.tasks.PacketSenderQueueTask;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * What human and mob NPCs share: their settings, where they stand, the players they are shown to,
 * and showing and hiding them there by packets.
 */
public abstract class NPCEntity implements SnakeNPC {

    protected final ServerNPC plugin;
    protected final NPCSettings settings;
    private final Location location;
    private final Set<UUID> rendered = Sets.newConcurrentHashSet();

    /**
     * The UUIDs of the players the NPC is shown to. The set is concurrent because delete() hides
     * each viewer while iterating it, and hide() removes from it; a plain HashSet would throw
     * ConcurrentModificationException there.
     */
    protected NPCEntity(ServerNPC plugin, NPCSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
        // Converted once. getLocation() hands out copies, so callers cannot move the NPC.
        this.location = settings.getLocation().toLocation();
        // A hologram given through the API is kept; otherwise one is built from the settings.
        if (settings.getHologram() == null) {
            // Runs after the location is set, since getLocation() reads it. The hologram built
            // here is not spawned yet.
            settings.setHologram(plugin.getHologramProvider().createHologram(settings.getFileName(), getLocation(),
                    settings.getHologramSettings().getHeight(), settings.getHologramSettings().getLines()));
        }
    }

    /**
     * The packets that show the NPC to a player, in the order they are sent.
     */
    protected abstract List<SnakePacketQueue> getShowPackets(Player player);

    protected abstract Object[] getHidePackets();

    protected abstract void deleteEntity();

    @Override
    public void show(Player player) {
        // The player is recorded before any packet goes out. The show packets are queued by a task
        // that starts now and repeats every tick.
        rendered.add(player.getUniqueId());
        new PacketSenderQueueTask(plugin, getShowPackets(player)).runTaskTimer(plugin, 0L, 1L);
        TeamManager.setTeam(this, player);
        // Only the built-in hologram is shown per player here. A hologram from another provider,
        // or a built-in one not yet spawned (no armour-stand hologram), is skipped.
        if (getHologram() instanceof SnakeHologramImpl && ((SnakeHologramImpl) getHologram()).getSharkHolo() != null) {
            ((SnakeHologramImpl) getHologram()).getSharkHolo().show(player);
        }
    }

    @Override
    public void hide(Player player) {
        rendered.remove(player.getUniqueId());
        // Unlike the show packets, the hide packets are sent at once in one call, not queued.
        plugin.getEntityCreator().sendPacket(player, getHidePackets());
        if (getHologram() instanceof SnakeHologramImpl && ((SnakeHologramImpl) getHologram()).getSharkHolo() != null) {
            ((SnakeHologramImpl) getHologram()).getSharkHolo().hide(player);
        }
    }

    @Override
    public void updateScore() {
        // The team is set again for every viewer still online.
        forEachViewer(player -> TeamManager.setTeam(this, player));
    }

    /**
     * Sends the NPC's current watched values, such as its glow, to the players it is shown to.
     */
    protected void updateMetadata(Object metadata) {
        forEachViewer(player -> plugin.getEntityCreator().sendPacket(player, metadata));
    }

    /**
     * Runs the action for each player the NPC is shown to who is still online.
     */
    private void forEachViewer(Consumer<Player> action) {
        for (UUID uuid : rendered) {
            // Bukkit.getPlayer gives null for a player who is offline, so such UUIDs are skipped
            // but stay in the set.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) action.accept(player);
        }
    }

    @Override
    public boolean save() {
        return plugin.getEntityManager().saveNPC(this);
    }

    @Override
    public void delete() {
        // hide() takes each viewer out of the set while it is being iterated, which the concurrent
        // set allows.
        forEachViewer(this::hide);
        plugin.getEntityManager().removeWorldEntity(this);
        deleteEntity();
        // The settings may load the NPC again, as when its world loads again, with a new hologram.
        settings.setHologram(null);
    }

    @Override
    public NPCSettings getSettings() {
        return settings;
    }

    @Override
    public String getFileName() {
        return settings.getFileName();
    }

    @Override
    public String getDisplayName() {
        return settings.getDisplayName();
    }

    @Override
    public String getSkin() {
        return settings.getSkin();
    }

    /**
     * A copy, so changes the caller makes never reach the NPC.
     */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public SnakeHologram getHologram() {
        return settings.getHologram();
    }

    @Override
    public Set<UUID> getRendered() {
        return rendered;
    }
}
