/*
 * Fills PlaceholderAPI placeholders in text for a player, and returns the text unchanged when that
 * plugin is not loaded.
 */
package com.lorvelio.servernpc.utils.hooks;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PAPI {

   public PAPI() {
   }

   public String build(Player p, String s) {
      return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null ? s : PlaceholderAPI.setPlaceholders(p, s);
   }
}
