/*
 * Hides NPCs from players when the chunk holding them unloads, and shows them again when that
 * chunk loads. Both handlers scan the plugin's NPC list and match an NPC to the event's chunk by
 * shifting its block X and Z right by four. On load, each online player not yet in the NPC's
 * rendered set sees the NPC if they are close enough by either the hide distance or the
 * view-distance bound. A custom hologram is shown alongside, and every other player is hidden.
 */
package com.lorvelio.servernpc.Listeners.Player;

import com.lorvelio.servernpc.Holograms.Engines.CustomHologram;
import com.lorvelio.servernpc.NPC.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Utils.Console;
import com.lorvelio.servernpc.Utils.Statics;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ChunkListener implements Listener {
    private ServerNPC plugin;


    public ChunkListener(ServerNPC plugin) {
        this.plugin = plugin;


    }


    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
            Chunk chunk = event.getChunk();
            for (SnakeNPC npc : plugin.getNpcManager().getNpcList()) {
                // The chunk test does not depend on the player. The inner loop either hides the
                // NPC for each rendered player still online, or it breaks on the first pass when
                // the NPC has no location or lies in another chunk.
                for (UUID uuid : npc.getRendered()) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (npc.getLocation() != null && isSameChunk(npc.getLocation(), chunk)) {
                        if (player != null) {
                            npc.hide(player);
                            Console.debug("Deleting NPC " + npc.getName() + " for " + player.getName() + " Cause: " + event.getEventName());
                        }
                    } else {
                        // An NPC outside the unloaded chunk stays shown.
                        break;
                    }
                }
            }
        }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
            Chunk chunk = event.getChunk();
            for (SnakeNPC npc : plugin.getNpcManager().getNpcList()) {
                if (!isSameChunk(npc.getLocation(), chunk)) continue;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Players already in the rendered set are skipped, so a chunk load only adds
                    // viewers.
                    if (npc.getRendered().contains(player.getUniqueId())) continue;
                    // A player in a different world is hidden rather than measured.
                    if (!Objects.equals(npc.getWorld(), player.getWorld())) {
                        npc.hide(player);
                        continue;
                    }
                    double hideDistance = Statics.hideDistance;
                    double distanceSquared = player.getLocation().distanceSquared(npc.getLocation());
                    // Bukkit.getViewDistance() << 4 is the view distance in chunks times 16, and
                    // it is compared to the squared distance unsquared. With a view distance of 10
                    // the bound is 160, so squared distances up to 160 (about 12.6 blocks) pass on
                    // that test alone.
                    boolean see = (distanceSquared <= hideDistance * hideDistance || distanceSquared <= (Bukkit.getViewDistance() << 4));
                    if (see) {
                        npc.show(player);
                        Console.debug("Spawning NPC " + npc.getName() + " for " + player.getName() + " Cause: " + event.getEventName());
                        // Only CustomHologram keeps its own packet hologram, so other engines get
                        // no extra show call here.
                        if (npc.getHologram() != null && npc.getHologram() instanceof CustomHologram) {
                            CustomHologram hologram = (CustomHologram) npc.getHologram();
                            if (hologram.getSnakeHolo() != null) {
                                hologram.getSnakeHolo().show(player);
                            }
                        }
                        continue;
                    }
                    npc.hide(player);
                }
            }
        }



    private int getChunkCoordinate(int coord){
        // The arithmetic shift floors toward negative infinity. Block -1 gives chunk -1 and block
        // 17 gives chunk 1, matching how chunk coordinates are numbered.
        return coord >> 4;


    }

    private boolean isSameChunk(Location location, Chunk chunk){
        return getChunkCoordinate(location.getBlockX()) == chunk.getX() && getChunkCoordinate(location.getBlockZ()) == chunk.getZ();
    }
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
