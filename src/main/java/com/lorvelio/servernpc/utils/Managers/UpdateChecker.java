/*
 * Asks the SpigotMC legacy update endpoint for the given resource's latest version on a Bukkit
 * async task. The first whitespace-separated token of the reply goes to the consumer, on that
 * async thread. An empty reply calls nothing, and an IOException is logged through the plugin
 * instead.
 */
package com.lorvelio.servernpc.Utils.Managers;

import com.lorvelio.servernpc.ServerNPC;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class UpdateChecker
{
    private ServerNPC plugin;
    private int resourceId;

    public UpdateChecker(ServerNPC plugin, int resourceId)
    {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public void getVersion(final Consumer<String> consumer)
    {
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
            try (InputStream inputStream = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + this.resourceId).openStream();
                 Scanner scann = new Scanner(inputStream))
            {
                if (scann.hasNext())
                {
                    consumer.accept(scann.next());
                }

            }
            catch (IOException e)
            {
                plugin.log("ServerNPC - UPDATE CHECKER", "Cannot look for updates: " + e.getMessage());
            }
        });
    }
}
