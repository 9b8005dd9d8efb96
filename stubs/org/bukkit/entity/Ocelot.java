// Stand-in for the Bukkit API of a 1.20.6 server: a ocelot.
package org.bukkit.entity;

public interface Ocelot extends Ageable {
}
