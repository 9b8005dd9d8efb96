package com.lorvelio.npcapi.settings.sub;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.jetbrains.annotations.NotNull;

/**
 * A location that keeps its world by name, so an NPC file reads while its world is not loaded.
 * It is stored under the same keys as a Bukkit location, so older files whose type marker is
 * rewritten to this class read as they are.
 */
@Data
@AllArgsConstructor
public class LocationSetting implements ConfigurationSerializable {

    private String world;
    private double x, y, z;
    private float yaw, pitch;

    public LocationSetting(Location location) {
        // The location must have a world, or getWorld().getName() throws NullPointerException.
        this(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public static LocationSetting deserialize(Map<String, Object> section) {
        // Coordinates are read as Number because YAML loads whole numbers as Integer, e.g. "x:
        // 100". A missing x, y or z throws NullPointerException. Yaw and pitch default to 0.
        return new LocationSetting(
                (String) section.get("world"),
                ((Number) section.get("x")).doubleValue(),
                ((Number) section.get("y")).doubleValue(),
                ((Number) section.get("z")).doubleValue(),
                ((Number) section.getOrDefault("yaw", 0F)).floatValue(),
                ((Number) section.getOrDefault("pitch", 0F)).floatValue());
    }

    /**
     * The world is null while it is not loaded.
     */
    public Location toLocation() {
        return new Location(Bukkit.getWorld(this.world), this.x, this.y, this.z, this.yaw, this.pitch);
    }

    @Override
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("world", this.getWorld());
        map.put("x", this.getX());
        map.put("y", this.getY());
        map.put("z", this.getZ());
        map.put("yaw", this.getYaw());
        map.put("pitch", this.getPitch());
        return map;
    }
}
