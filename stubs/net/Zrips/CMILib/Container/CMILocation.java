// Stand-in for the CMILib API: CMI's location type.
package net.Zrips.CMILib.Container;

import org.bukkit.Location;

public class CMILocation extends Location {

    public CMILocation(Location location) {
        super(location.getWorld(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }
}
