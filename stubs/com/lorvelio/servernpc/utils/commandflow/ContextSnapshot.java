// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// the values a context held.
package com.lorvelio.servernpc.utils.commandflow;

import com.lorvelio.servernpc.utils.commandflow.command.Command;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.util.List;
import java.util.Map;

public class ContextSnapshot {

    final Command command;
    final List<String> labels;
    final Map<CommandPart, Object> values;

    ContextSnapshot(Command command, List<String> labels, Map<CommandPart, Object> values) {
        this.command = command;
        this.labels = labels;
        this.values = values;
    }
}
