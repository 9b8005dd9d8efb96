// Stand-in for the Bukkit API of a 1.20.6 server: the order handlers are called in.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
