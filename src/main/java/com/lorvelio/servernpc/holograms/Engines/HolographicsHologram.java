/*
 * Adapts a HolographicDisplays hologram to SnakeHologram. spawn creates a display at the stored
 * location raised by height and inserts each line with & colour codes translated. reload deletes
 * any current display and spawns a new one, so changes to lines, location or height take effect
 * only then. The setters change fields alone, not the live display.
 */
package com.lorvelio.servernpc.Holograms.Engines;

import com.gmail.filoghost.holographicdisplays.api.Hologram;
import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;
import com.lorvelio.servernpc.Holograms.SnakeHologram;
import com.lorvelio.servernpc.ServerNPC;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

@EqualsAndHashCode
@ToString
public class HolographicsHologram implements SnakeHologram{

    private ServerNPC plugin;

    @Getter
    @Setter
    private Location location;
    @Getter
    @Setter
    private double height;
    @Getter
    @Setter
    private List<String> lines;

    @Getter
    @Setter
    private Hologram hologram;

    @NonNull
    public HolographicsHologram(ServerNPC plugin, Location location, double height, List<String> lines) {
        this.plugin = plugin;
        this.location = location;
        this.height = height;
        this.lines = lines;
    }

    @Override
    public void spawn() {
        // The location is cloned before the height is added, so the stored location stays
        // unchanged.
        Location location = this.location.clone().add(new Vector(0,height,0));
        this.hologram = HologramsAPI.createHologram(plugin, location);
        // Placeholders are enabled so that HolographicDisplays resolves them in the inserted text.
        hologram.setAllowPlaceholders(true);
        // Lines are inserted by index in list order. An empty list gives a hologram with no lines.
        for(int i = 0; i < lines.size(); i++) {
            this.hologram.insertTextLine(i, chars(lines.get(i)));
        }
    }

    @Override
    public void reload() {
        if(hologram != null) hologram.delete();
        hologram = null;
        spawn();
    }

    /**
     * Turns & codes into section-sign colour codes. For example, "&aHi" becomes green "Hi".
     */
    private String chars(String msg) {
        return ChatColor.translateAlternateColorCodes('&',msg);
    }
    /**
     * Returns a new list with PlaceholderAPI placeholders resolved for the given player. The input
     * list is left as it is.
     */
    private ArrayList<String> chars(List<String> lines, Player player) {
        ArrayList<String> read = new ArrayList<>();
        for(String s : lines) {
            read.add(PlaceholderAPI.setPlaceholders(player, s));
        }
        return read;
    }

    @Override
    public HolographicsHologram clone() {
        try {
            return (HolographicsHologram) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void delete() {
        // Fields are nulled before the display is deleted. Spawning again after this would fail on
        // the null location.
        this.location = null;
        this.lines = null;
        this.plugin = null;
        if(hologram != null) {
            hologram.delete();
            hologram = null;
        }
    }
}
