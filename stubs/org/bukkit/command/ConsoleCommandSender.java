// Stand-in for the Bukkit API of a 1.20.6 server: the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
