package com.lorvelio.servernpc.utils;

import org.bukkit.Location;

public class SharkUtils {

    /**
     * A copy that can be moved without moving the original.
     */
    public static Location clone(Location location) {
        // The copy shares the world but has its own coordinates, yaw and pitch.
        return location.clone();
    }
}
