// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a command's sub-commands: the next argument names one, else the command's own action runs.
package com.lorvelio.servernpc.utils.commandflow.part.defaults;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.command.Command;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

public class SubCommandPart implements CommandPart {

    private final String name;
    private final Map<String, Command> subCommands = new LinkedHashMap<>();
    private final Command ownAction;

    /**
     * @param ownAction the command run when no sub-command is named, or null
     */
    public SubCommandPart(String name, List<Command> subCommands, Command ownAction) {
        this.name = name;
        for (Command command : subCommands) {
            this.subCommands.put(command.getName().toLowerCase(), command);
            for (String alias : command.getAliases()) this.subCommands.put(alias.toLowerCase(), command);
        }
        this.ownAction = ownAction;
    }

    @Override
    public String getName() {
        return name;
    }

    private Command find(ArgumentStack stack) {
        return stack.hasNext() ? subCommands.get(stack.peek().toLowerCase()) : null;
    }

    @Override
    public void parse(CommandContext context, ArgumentStack stack, CommandPart parent) {
        Command sub = find(stack);
        if (sub == null && ownAction == null) {
            throw new ArgumentParseException(stack.hasNext() ? "Unknown sub-command " + stack.peek() + "." : "Please name a sub-command.");
        }
        Command next = sub != null ? sub : ownAction;
        if (sub != null) context.getLabels().add(stack.next());
        next.checkPermission(context.getSender());
        context.setCommand(next);
        next.getPart().parse(context, stack, this);
    }

    @Override
    public List<String> getSuggestions(CommandContext context, ArgumentStack stack) {
        if (stack.getRemaining() <= 1) {
            String typed = stack.hasNext() ? stack.peek().toLowerCase() : "";
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Command> entry : subCommands.entrySet()) {
                if (entry.getKey().startsWith(typed) && entry.getValue().hasPermission(context.getSender())) names.add(entry.getKey());
            }
            if (ownAction != null) names.addAll(ownAction.getPart().getSuggestions(context, stack));
            return names;
        }
        Command sub = find(stack);
        if (sub == null) return ownAction == null ? Collections.emptyList() : ownAction.getPart().getSuggestions(context, stack);
        stack.next();
        return sub.getPart().getSuggestions(context, stack);
    }

    @Override
    public Component getLineRepresentation() {
        return TextComponent.of("<" + String.join("|", new java.util.LinkedHashSet<>(subCommands.values().stream().map(Command::getName).toList())) + ">");
    }
}
