package com.lorvelio.servernpc.utils;

import com.lorvelio.servernpc.ServerNPC;

/**
 * Console output of the plug-in; debug lines are shown only while Statics.DEBUG is on.
 */
public class Console {

    public static void log(String message) {
        ServerNPC.getInstance().getLogger().info(message);
    }

    /**
     * Logged at severe level, unlike debug lines.
     */
    public static void error(String message) {
        ServerNPC.getInstance().getLogger().severe(message);
    }

    /**
     * The parts are joined with spaces, so debug("Skin", name, "is cached") reads as one line.
     */
    public static void debug(String... messages) {
        // The parts are joined only while debugging is on.
        if (Statics.DEBUG) {
            log("[DEBUG] " + String.join(" ", messages));
        }
    }
}
