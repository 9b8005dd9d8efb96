// Stand-in for the Bukkit API of a 1.20.6 server: a vector, used to offset locations.
package org.bukkit.util;

public class Vector {

    /**
     * Fields are final here, while Bukkit's Vector is mutable and its add or multiply change it in
     * place.
     */
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
