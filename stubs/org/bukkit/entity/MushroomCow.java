// Stand-in for the Bukkit API of a 1.20.6 server: a mushroom cow.
package org.bukkit.entity;

public interface MushroomCow extends Ageable {
}
