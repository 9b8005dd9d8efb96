// Stand-in for the Bukkit API of a 1.20.6 server: how items are spread by a drag.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
