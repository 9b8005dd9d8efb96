// Stand-in for the Bukkit API of a 1.20.6 server: a slime of a given size.
package org.bukkit.entity;

public interface Slime extends Entity {

    int getSize();

    void setSize(int size);
}
