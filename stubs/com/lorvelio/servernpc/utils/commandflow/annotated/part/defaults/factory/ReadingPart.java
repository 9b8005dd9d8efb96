// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a part whose value the reader takes from the context and the arguments; a part that takes no
// argument shows nothing in usage lines.
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import net.kyori.text.Component;

class ReadingPart implements ArgumentPart {

    private final String name;
    private final BiFunction<CommandContext, ArgumentStack, Object> reader;
    private final boolean takesArguments;

    ReadingPart(String name, BiFunction<CommandContext, ArgumentStack, Object> reader, boolean takesArguments) {
        this.name = name;
        this.reader = reader;
        this.takesArguments = takesArguments;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<?> parseValue(CommandContext context, ArgumentStack stack, CommandPart parent) {
        return Collections.singletonList(reader.apply(context, stack));
    }

    @Override
    public Component getLineRepresentation() {
        return takesArguments ? ArgumentPart.super.getLineRepresentation() : null;
    }
}
