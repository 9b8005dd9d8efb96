// Stand-in for the Bukkit API of a 1.20.6 server: a mob that can be a baby.
package org.bukkit.entity;

public interface Ageable extends Entity {

    boolean isAdult();

    void setBaby();

    void setAdult();
}
