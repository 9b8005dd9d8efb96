/*
 * An optional command part that first parses the wrapped part from the real input. If that runs
 * out of arguments or fails to parse, it rolls the stack and context back and parses the default
 * values instead. Suggestions go straight to the wrapped part.
 */
package com.lorvelio.servernpc.command.parts;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.ContextSnapshot;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.exception.NoMoreArgumentsException;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.part.defaults.OptionalPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;
import com.lorvelio.servernpc.utils.commandflow.stack.SimpleArgumentStack;
import com.lorvelio.servernpc.utils.commandflow.stack.StackSnapshot;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SnakeOptionalPart extends OptionalPart {

    public SnakeOptionalPart(CommandPart part, boolean addQuotes, List<String> defaultValues) {
        super(part, addQuotes, defaultValues);
    }

    @Override
    public void parse(CommandContext context, ArgumentStack stack, CommandPart mother) {
        // Snapshots are taken first so tokens consumed by a failed attempt are given back and the
        // next part sees the same input.
        StackSnapshot stackSnapshot = stack.getSnapshot();
        ContextSnapshot contextSnapshot = context.getSnapshot();

        try {
            this.getPart().parse(context, stack, mother);
        } catch (NoMoreArgumentsException | ArgumentParseException e) {
            stack.applySnapshot(stackSnapshot);
            context.applySnapshot(contextSnapshot);
            if (!this.getDefaultValues().isEmpty()) {
                try {
                    // Defaults are read from a fresh stack with this part as mother; if they fail
                    // too, the error is swallowed and parsing goes on.
                    this.getPart().parse(context, new SimpleArgumentStack(this.getDefaultValues()), this);
                } catch (NoMoreArgumentsException | ArgumentParseException ignore) {}
            }
        }
    }

    @Nullable
    @Override
    public List<String> getSuggestions(CommandContext context, ArgumentStack stack) {
        return this.getPart().getSuggestions(context, stack);
    }

}
