// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a part that may be left out; its default values are read in its place.
package com.lorvelio.servernpc.utils.commandflow.part.defaults;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.exception.NoMoreArgumentsException;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;
import com.lorvelio.servernpc.utils.commandflow.stack.SimpleArgumentStack;

import java.util.List;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

public class OptionalPart implements CommandPart {

    private final CommandPart part;
    private final boolean addQuotes;
    private final List<String> defaultValues;

    public OptionalPart(CommandPart part, boolean addQuotes, List<String> defaultValues) {
        this.part = part;
        this.addQuotes = addQuotes;
        this.defaultValues = defaultValues;
    }

    public CommandPart getPart() {
        return part;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String getName() {
        return part.getName();
    }

    @Override
    public void parse(CommandContext context, ArgumentStack stack, CommandPart parent) {
        if (!stack.hasNext()) {
            if (!defaultValues.isEmpty()) part.parse(context, new SimpleArgumentStack(defaultValues), this);
            return;
        }
        try {
            part.parse(context, stack, parent);
        } catch (NoMoreArgumentsException | ArgumentParseException e) {
            if (defaultValues.isEmpty()) throw e;
            part.parse(context, new SimpleArgumentStack(defaultValues), this);
        }
    }

    @Override
    public List<String> getSuggestions(CommandContext context, ArgumentStack stack) {
        return part.getSuggestions(context, stack);
    }

    @Override
    public Component getLineRepresentation() {
        return TextComponent.of("[" + part.getName() + "]");
    }
}
