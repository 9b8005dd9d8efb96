package com.lorvelio.npcapi;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The plug-in as the server adapters see it.
 */
public interface IServerNPC extends Plugin {

    /**
     * ServerNPC returns itself here, as it also implements NPCApi.
     */
    NPCApi getApi();

    /**
     * Fills the placeholders of a text for one player.
     */
    String applyPlaceholders(Player player, String text);
}
