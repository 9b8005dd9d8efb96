// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// an argument that is missing.
package com.lorvelio.servernpc.utils.commandflow.exception;

public class NoMoreArgumentsException extends CommandException {

    public NoMoreArgumentsException() {
        super("Missing argument.");
    }
}
