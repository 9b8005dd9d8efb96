// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a sender without the permission a command asks for.
package com.lorvelio.servernpc.utils.commandflow.exception;

public class NoPermissionsException extends CommandException {

    private final String permission;

    public NoPermissionsException(String permission) {
        super("No permission: " + permission);
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
