// Stand-in for the Bukkit API of a 1.20.6 server: a pig.
package org.bukkit.entity;

public interface Pig extends Ageable {
}
