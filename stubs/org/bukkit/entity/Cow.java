// Stand-in for the Bukkit API of a 1.20.6 server: a cow.
package org.bukkit.entity;

public interface Cow extends Ageable {
}
