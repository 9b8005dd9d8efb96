/*
 * Holds a look-close flag and a look range, stored under "Enabled" and "Range" with the defaults
 * false and 5.0.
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
public class LookSettings implements ConfigurationSerializable {

    public static LookSettings empty() {
        return LookSettings.deserialize(Maps.newConcurrentMap());
    }

    public static LookSettings deserialize(Map<String, Object> section) {

        // Both casts unbox, so Enabled must hold a Boolean and Range a Double. An integer range
        // such as 5, rather than 5.0, throws ClassCastException.
        return new LookSettings(
                ((boolean) section.getOrDefault("Enabled", false)),
                ((double) section.getOrDefault("Range", 5D)));
    }

    private boolean lookClose;
    private double lookRange;

    @Override
    public @NotNull Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("Enabled", this.isLookClose());
        map.put("Range", this.getLookRange());
        return map;
    }


}
