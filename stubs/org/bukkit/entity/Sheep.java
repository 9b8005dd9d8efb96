// Stand-in for the Bukkit API of a 1.20.6 server: a sheep, with the colour of its wool.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Sheep extends Ageable {

    DyeColor getColor();

    void setColor(DyeColor color);
}
