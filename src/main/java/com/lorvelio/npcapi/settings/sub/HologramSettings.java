/*
 * Stores a hologram's height and text lines and round-trips them through a map keyed "Height" and
 * "Lines". empty() builds its defaults by deserializing an empty map.
 */
package com.lorvelio.npcapi.settings.sub;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.jetbrains.annotations.NotNull;

@Data
@AllArgsConstructor
public class HologramSettings implements ConfigurationSerializable {

    public static HologramSettings empty() {
        return HologramSettings.deserialize(Maps.newConcurrentMap());
    }

    public static HologramSettings deserialize(Map<String, Object> section) {

        // The Height value must be a Double for the cast to unbox, so a stored 2 fails while 2.0
        // works. A missing Lines key yields a new empty list.
        return new HologramSettings(
                ((double) section.getOrDefault("Height", 2.0D)),
                ((List<String>) section.getOrDefault("Lines", Lists.newArrayList())));
    }

    private double height;
    private List<String> lines;

    @Override
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("Height", this.getHeight());
        map.put("Lines", this.getLines());
        return map;
    }
}
