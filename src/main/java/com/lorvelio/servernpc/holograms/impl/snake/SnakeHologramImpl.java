/*
 * Keeps a hologram's location, height and lines, and draws them only once spawn builds a
 * SharkHologram at the location raised by the height and registers this object with HologramsTask.
 * reload and setLines rebuild the line hologram from the current values and show it again to
 * whoever saw the old one. setLocation and setHeight only store their value until that rebuild.
 * delete hides the lines and takes the hologram out of the task.
 */
package com.lorvelio.servernpc.holograms.impl.snake;

import com.lorvelio.npcapi.entities.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.tasks.HologramsTask;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The built-in hologram: its lines stand the hologram's height above its location, drawn by the
 * armour-stand hologram that getSharkHolo() returns, and kept in HologramsTask while spawned.
 */
public class SnakeHologramImpl implements SnakeHologram {

    private final ServerNPC plugin;
    private Location location;
    private double height;
    private List<String> lines;
    private SharkHologram sharkHolo;

    public SnakeHologramImpl(ServerNPC plugin, Location location, double height, List<String> lines) {
        this.plugin = plugin;
        this.location = location;
        this.height = height;
        this.lines = lines;
    }

    @Override
    public void spawn() {
        // The height is added to a copy, so the stored location stays the NPC's own; with location
        // y 64 and height 2, the bottom line stands at y 66.
        this.sharkHolo = new SharkHologram(plugin, location.clone().add(0, height, 0), lines);
        HologramsTask.SNAKE_HOLOGRAMS.add(this);
    }

    /**
     * Builds the lines again from the current location, height and lines, and shows them to the
     * players that saw the old ones.
     */
    @Override
    public void reload() {
        // The viewers are copied before delete, because SharkHologram.delete removes each player
        // from its rendered set and then sets it to null; a hologram that was never spawned has no
        // viewers.
        Set<UUID> viewers = sharkHolo == null || sharkHolo.getRendered() == null ? Set.of() : Set.copyOf(sharkHolo.getRendered());
        if (sharkHolo != null) sharkHolo.delete();
        spawn();
        for (UUID uuid : viewers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) sharkHolo.show(player);
        }
    }

    public SharkHologram getSharkHolo() {
        return sharkHolo;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public List<String> getLines() {
        return lines;
    }

    @Override
    public void setLines(List<String> lines) {
        this.lines = lines;
        reload();
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public void setHeight(double height) {
        this.height = height;
    }

    @Override
    @SneakyThrows
    public SnakeHologram clone() {
        return (SnakeHologram) super.clone();
    }

    @Override
    public void delete() {
        if (sharkHolo != null) sharkHolo.delete();
        HologramsTask.SNAKE_HOLOGRAMS.remove(this);
    }
}
