// Stand-in for the Bukkit API of a 1.20.6 server: a wolf, which can be angry.
package org.bukkit.entity;

public interface Wolf extends Ageable {

    boolean isAngry();

    void setAngry(boolean angry);
}
