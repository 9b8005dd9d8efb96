// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// registers each command in the server's command map under all its names. A run that fails
// answers the sender with the reason and the usage DefaultUsageBuilder gives; tab completion
// comes from the parts' suggestions.
package com.lorvelio.servernpc.utils.commandflow.bukkit;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.CommandManager;
import com.lorvelio.servernpc.utils.commandflow.command.Command;
import com.lorvelio.servernpc.utils.commandflow.exception.CommandException;
import com.lorvelio.servernpc.utils.commandflow.exception.NoPermissionsException;
import com.lorvelio.servernpc.utils.commandflow.stack.SimpleArgumentStack;
import com.lorvelio.servernpc.utils.commandflow.usage.DefaultUsageBuilder;
import com.lorvelio.servernpc.utils.commandflow.usage.UsageBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public class BukkitCommandManager implements CommandManager {

    private final String fallbackPrefix;
    private final UsageBuilder usageBuilder = new DefaultUsageBuilder();
    private Function<String, String> permissionMessage = permission -> "You don't have permission to run this. (" + permission + ")";

    public BukkitCommandManager(String fallbackPrefix) {
        this.fallbackPrefix = fallbackPrefix.toLowerCase();
    }

    @Override
    public void setPermissionMessage(Function<String, String> message) {
        this.permissionMessage = message;
    }

    @Override
    public void registerCommand(Command command) {
        CommandMap commandMap;
        try {
            commandMap = (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The server's command map cannot be reached", e);
        }
        commandMap.register(fallbackPrefix, new org.bukkit.command.Command(command.getName(), command.getAliases()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return run(command, sender, label, args);
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                CommandContext context = new CommandContext(command, sender);
                try {
                    return command.getPart().getSuggestions(context, new SimpleArgumentStack(Arrays.asList(args)));
                } catch (CommandException e) {
                    return List.of();
                }
            }
        });
    }

    private boolean run(Command command, CommandSender sender, String label, String[] args) {
        CommandContext context = new CommandContext(command, sender);
        context.getLabels().add(label);
        try {
            command.checkPermission(sender);
            command.getPart().parse(context, new SimpleArgumentStack(Arrays.asList(args)), null);
            context.getCommand().getAction().accept(context);
            return true;
        } catch (NoPermissionsException e) {
            sender.sendMessage(permissionMessage.apply(e.getPermission()));
        } catch (CommandException e) {
            sender.sendMessage(e.getMessage());
            sender.sendMessage("Usage: /" + plain(usageBuilder.getUsage(context)));
        } catch (IllegalStateException e) {
            sender.sendMessage(e.getMessage());
            Bukkit.getLogger().log(Level.WARNING, "Command /" + label + " failed", e.getCause());
        }
        return false;
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent ? ((TextComponent) component).content() : "");
        for (Component child : component.children()) text.append(plain(child));
        return text.toString();
    }
}
