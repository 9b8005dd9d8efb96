// Stand-in for the Bukkit API of a 1.20.6 server: a chicken.
package org.bukkit.entity;

public interface Chicken extends Ageable {
}
