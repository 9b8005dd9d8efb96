// Stand-in for the Bukkit API of a 1.20.6 server: the server's commands by name.
package org.bukkit.command;

public interface CommandMap {

    /**
     * Registers the command under its name and aliases, and under "prefix:name" too.
     */
    boolean register(String fallbackPrefix, Command command);
}
