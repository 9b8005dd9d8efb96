// Stand-in for the Bukkit API of a 1.20.6 server: marks a class that holds event handlers.
package org.bukkit.event;

public interface Listener {
}
