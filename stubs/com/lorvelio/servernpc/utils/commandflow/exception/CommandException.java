// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// what stops a command, with the message for its sender.
package com.lorvelio.servernpc.utils.commandflow.exception;

public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }
}
