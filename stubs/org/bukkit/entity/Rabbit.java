// Stand-in for the Bukkit API of a 1.20.6 server: a rabbit.
package org.bukkit.entity;

public interface Rabbit extends Ageable {
}
