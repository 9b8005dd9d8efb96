/*
 * Holds one action's settings and serializes them into a pipe-separated string. Lombok's @Data
 * generates accessors, so callers set the fields before calling build.
 */
package com.lorvelio.servernpc.utils.player.utilities;

import com.lorvelio.servernpc.utils.enums.ActionType;
import lombok.Data;

@Data
public class ActionLine {

    /**
     * All four flags default to true, and build reads only console.
     */
    private boolean type = true;
    private boolean command = true;
    private boolean console = true;
    private boolean permission = true;

    private ActionType actionType;
    private String value;
    private String consoleS;
    private String permissionS;

    /**
     * Produces "consoleS|permissionS|ACTIONTYPE:value"; null consoleS, permissionS or actionType
     * throws, since the builder and name() need them.
     */
    public String build() {

        StringBuilder builder = new StringBuilder(consoleS);

        builder.append("|")
                .append(permissionS)
                .append("|")
                .append(actionType.name())
                .append(":");

        if (actionType.equals(ActionType.SPIGOT_CMD)) {
            // A SPIGOT_CMD action with console false gets a slash before the value, so "spawn"
            // becomes "SPIGOT_CMD:/spawn".
            if (!console) {
                builder.append("/");
            }
        }

        builder.append(value);

        return builder.toString();
    }
}
