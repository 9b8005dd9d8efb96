// Stand-in for the Bukkit API of a 1.20.6 server: a player on the server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {

    boolean isOnline();

    boolean performCommand(String command);

    void chat(String message);

    /**
     * Opens a trading window with the merchant's offers.
     */
    void openMerchant(org.bukkit.inventory.Merchant merchant, boolean force);

    void sendPluginMessage(org.bukkit.plugin.Plugin source, String channel, byte[] message);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
