/*
 * Adapts the plugin's own SnakeHolo to SnakeHologram. The wrapper keeps copies of name, lines,
 * location and height, and forwards every operation and setter to the SnakeHolo. delete tears down
 * the SnakeHolo and then clears every field.
 */
package com.lorvelio.servernpc.Holograms.Engines;

import com.lorvelio.servernpc.Holograms.NMS.SnakeHolo;
import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;

import org.bukkit.Location;

@EqualsAndHashCode
@ToString
public class CustomHologram implements SnakeHologram {

    private ServerNPC plugin;
    @Getter
    @Setter
    private SnakeHolo snakeHolo;
    @Getter
    @Setter
    private String name;
    @Getter
    private List<String> lines;
    @Getter
    private Location location;
    @Getter
    private double height;

    public CustomHologram(ServerNPC plugin, String name, Location location, double height, List<String> lines) {
        this.plugin = plugin;
        this.name = name;
        this.lines = lines;
        this.location = location;
        this.height = height;
        // The SnakeHolo is built in the constructor from the same list and Location references. It
        // exists before spawn, but nothing is shown until create runs.
        this.snakeHolo = new SnakeHolo(plugin, this.name, this.lines, this.location, this.height);
    }

    @Override
    public void spawn() {
        getSnakeHolo().create();
    }

    @Override
    public void reload() {
        getSnakeHolo().reload();
    }

    @Override
    public void setLines(List<String> lines) {
        // Each setter updates the SnakeHolo and also the local field, so the getters match what
        // was last set.
        getSnakeHolo().setLines(lines);
        this.lines = lines;
    }

    @Override
    public void setHeight(double height) {
        this.height = height;
        getSnakeHolo().setHeight(height);
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
        getSnakeHolo().setLocation(location);
    }

    @Override
    @SneakyThrows
    public SnakeHologram clone() {
        // The clone is shallow: it shares the SnakeHolo, so deleting through either copy affects
        // both.
        return (SnakeHologram) super.clone();
    }

    @Override
    public void delete() {
        // After delete, getSnakeHolo returns null, and spawn or reload would then fail on it.
        if (snakeHolo != null) {
            snakeHolo.delete();
        }
        snakeHolo = null;
        this.plugin = null;
        this.lines = null;
        this.location = null;
        this.name = null;
    }
}
