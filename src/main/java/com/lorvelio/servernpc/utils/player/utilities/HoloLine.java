/*
 * Holds a line number and an add flag, with fluent Lombok accessors such as line() and line(int).
 */
package com.lorvelio.servernpc.utils.player.utilities;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class HoloLine {

    private boolean addLine;
    private int line;
}
