/*
 * Holds a render distance and a permission string, saved under "Distance" and "Permission" with
 * the defaults 60.0 and "none".
 */
package com.lorvelio.npcapi.settings.sub;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.jetbrains.annotations.NotNull;

@Data
@AllArgsConstructor
public class RenderSettings implements ConfigurationSerializable {

    public RenderSettings() {
        this(60D, "none");
    }

    /**
     * Builds the same result as deserialize from the same keys and defaults. Bukkit's
     * configuration serialization can use either a static deserialize(Map) or a Map constructor,
     * so both must be kept in step if the keys change.
     */
    public RenderSettings(Map<String, Object> section) {
        this(
                ((double) section.getOrDefault("Distance", 60D)),
                ((String) section.getOrDefault("Permission", "none")));
    }

    public static RenderSettings empty() {
        return RenderSettings.deserialize(Maps.newConcurrentMap());
    }

    public static RenderSettings deserialize(Map<String, Object> section) {
        // Distance must be stored as a Double for the unboxing cast to succeed.
        return new RenderSettings(
                ((double) section.getOrDefault("Distance", 60D)),
                ((String) section.getOrDefault("Permission", "none")));
    }

    private double renderDistance;
    private String permission;

    @Override
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("Distance", this.getRenderDistance());
        map.put("Permission", this.getPermission());
        return map;
    }
}
