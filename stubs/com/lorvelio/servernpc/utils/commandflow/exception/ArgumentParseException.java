// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// an argument that could not be read.
package com.lorvelio.servernpc.utils.commandflow.exception;

public class ArgumentParseException extends CommandException {

    public ArgumentParseException(String message) {
        super(message);
    }
}
