// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a command: its names, the permission it asks for, its part, and its action.
package com.lorvelio.servernpc.utils.commandflow.command;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.exception.NoPermissionsException;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.text.Component;
import org.bukkit.command.CommandSender;

public class Command {

    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final CommandPart part;
    private final Consumer<CommandContext> action;

    public Command(String name, List<String> aliases, String permission, CommandPart part, Consumer<CommandContext> action) {
        this.name = name;
        this.aliases = aliases;
        this.permission = permission;
        this.part = part;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public CommandPart getPart() {
        return part;
    }

    public Consumer<CommandContext> getAction() {
        return action;
    }

    /**
     * A usage set for this command, or null to have it built from its parts.
     */
    public Component getUsage() {
        return null;
    }

    public boolean hasPermission(Object sender) {
        return permission.isEmpty() || !(sender instanceof CommandSender) || ((CommandSender) sender).hasPermission(permission);
    }

    public void checkPermission(Object sender) {
        if (!hasPermission(sender)) throw new NoPermissionsException(permission);
    }
}
