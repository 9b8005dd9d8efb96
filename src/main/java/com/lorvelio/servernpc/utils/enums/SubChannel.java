/*
 * Named sub-channels; the Lombok getter returns each constant's lowercase name, here "command".
 */
package com.lorvelio.servernpc.utils.enums;

import lombok.Getter;

@Getter
public enum SubChannel {
    COMMAND("command"),
    ;
    private final String name;

    SubChannel(String name) {
        this.name = name;
    }
}
