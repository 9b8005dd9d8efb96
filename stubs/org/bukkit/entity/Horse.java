// Stand-in for the Bukkit API of a 1.20.6 server: a horse.
package org.bukkit.entity;

public interface Horse extends Ageable {
}
