/*
 * Update kinds keyed by a discriminator string, with case-insensitive lookup and a comma-joined
 * listing of the names.
 */
package com.lorvelio.servernpc.utils.enums;

import java.util.Arrays;

import lombok.Getter;

@Getter
public enum UpdateType {
    GLOW("GLOW");

    final String discriminator;


    UpdateType(String s) {
        this.discriminator = s;
    }

    public static UpdateType findAction(String arg) {
        // Matches the discriminator ignoring case, so "glow" gives GLOW; otherwise falls back to
        // valueOf, which throws for unknown or null input instead of returning null.
        return Arrays.stream(UpdateType.values()).filter(type -> type.getDiscriminator().equalsIgnoreCase(arg)).findAny().orElseGet(() -> UpdateType.valueOf(arg));

    }

    public static String toStringList() {
        StringBuilder builder = new StringBuilder();
        for (UpdateType value : UpdateType.values()) {
            builder.append(value.name()).append(", ");
        }
        return builder.substring(0, builder.length() - 2);
    }
}
