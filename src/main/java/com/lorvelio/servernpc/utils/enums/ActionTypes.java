/*
 * Action kinds, each tied to the short text name used to look it up; find matches that name
 * ignoring case and gives null when nothing matches.
 */
package com.lorvelio.servernpc.Utils.Enums;

import java.util.Arrays;

public enum  ActionTypes {
    BUNGEE_COMMAND("bgcmd"),
    SPIGOT_COMMAND("cmd"),
    LABY_EMOTE("labyEmote"),
    SOUND("sound"),
    SERVER("server"),
    MESSAGE("msg"),
    WAIT("wait");

    String name;

    ActionTypes(String name) {
        this.name = name;
    }

   public static ActionTypes find(String name) {
        // Names are distinct, so findAny gives the single case-insensitive match. A null name
        // matches nothing and gives null.
        return Arrays.stream(ActionTypes.values()).filter(actionTypes -> actionTypes.getName().equalsIgnoreCase(name)).findAny().orElse(null);
    }

    public String getName() {
        return name;
    }

}
