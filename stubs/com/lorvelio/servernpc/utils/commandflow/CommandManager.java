// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// keeps the commands and runs them.
package com.lorvelio.servernpc.utils.commandflow;

import com.lorvelio.servernpc.utils.commandflow.command.Command;

import java.util.List;
import java.util.function.Function;

public interface CommandManager {

    void registerCommand(Command command);

    default void registerCommands(List<Command> commands) {
        commands.forEach(this::registerCommand);
    }

    /**
     * What a sender without a command's permission is told, by that permission.
     */
    void setPermissionMessage(Function<String, String> message);
}
