package com.lorvelio.servernpc.holograms.impl.snake;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lorvelio.npcapi.nms.entities.IArmorStand;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Statics;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The lines of a built-in hologram: one invisible armour stand per line, the first line on top,
 * each shown by packets only to the players in its rendered set.
 */
public class SharkHologram {

    private static final double LINE_SPACING = 0.25;

    private final ServerNPC plugin;
    private final List<IArmorStand> armorStands = Lists.newArrayList();
    private Set<UUID> rendered = Sets.newConcurrentHashSet();

    public SharkHologram(ServerNPC plugin, Location base, List<String> lines) {
        this.plugin = plugin;
        for (int i = 0; i < lines.size(); i++) {
            Location location = base.clone().add(0, (lines.size() - 1 - i) * LINE_SPACING, 0);
            IArmorStand stand = plugin.getEntityCreator().createArmorStand(location);
            // Invisible so that only the name above the stand is seen.
            stand.setInvisible(true);
            stand.setMarker(true);
            // The uncoloured text with its placeholders is kept, because updateNames fills it
            // afresh for each player.
            stand.setOriginalName(lines.get(i));
            stand.setCustomName(Statics.color(lines.get(i)));
            stand.setCustomNameVisible(true);
            armorStands.add(stand);
        }
    }

    public void show(Player player) {
        rendered.add(player.getUniqueId());
        armorStands.forEach(stand -> stand.renderTo(player));
        // The per-player names are sent after the stands are rendered to that player.
        updateNames(player);
    }

    public void hide(Player player) {
        rendered.remove(player.getUniqueId());
        armorStands.forEach(stand -> stand.destroyTo(player));
    }

    /**
     * Sends the player each line with its placeholders filled for that player; the stands then
     * carry the lines as written again, so no player is sent another's values.
     */
    public void updateNames(Player player) {
        for (IArmorStand stand : armorStands) {
            stand.setCustomName(Statics.color(plugin.applyPlaceholders(player, stand.getOriginalName())));
            stand.updateTo(player);
            stand.setCustomName(Statics.color(stand.getOriginalName()));
        }
    }

    public void delete() {
        // hide() removes from the set during this loop, which the concurrent set allows.
        for (UUID uuid : rendered) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) hide(player);
        }
        // A null set marks the hologram as deleted. SnakeHologramImpl.reload() checks for it.
        rendered = null;
    }

    public List<IArmorStand> getArmorStands() {
        return armorStands;
    }

    public Set<UUID> getRendered() {
        return rendered;
    }
}
