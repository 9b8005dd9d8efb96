// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// the parts of one command, read in order; arguments left over are an error.
package com.lorvelio.servernpc.utils.commandflow.part.defaults;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.Collections;
import java.util.List;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

public class SequentialCommandPart implements CommandPart {

    private final String name;
    private final List<CommandPart> parts;

    public SequentialCommandPart(String name, List<CommandPart> parts) {
        this.name = name;
        this.parts = parts;
    }

    public List<CommandPart> getParts() {
        return parts;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parse(CommandContext context, ArgumentStack stack, CommandPart parent) {
        for (CommandPart part : parts) part.parse(context, stack, this);
        if (stack.hasNext()) throw new ArgumentParseException("Too many arguments.");
    }

    @Override
    public List<String> getSuggestions(CommandContext context, ArgumentStack stack) {
        for (CommandPart part : parts) {
            if (stack.getRemaining() <= 1) return part.getSuggestions(context, stack);
            part.parse(context, stack, this);
        }
        return Collections.emptyList();
    }

    @Override
    public Component getLineRepresentation() {
        Component line = null;
        for (CommandPart part : parts) {
            Component representation = part.getLineRepresentation();
            if (representation == null) continue;
            line = line == null ? representation : line.append(TextComponent.of(" ")).append(representation);
        }
        return line;
    }
}
