// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a part that turns arguments into a value for the command's method.
package com.lorvelio.servernpc.utils.commandflow.part;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.List;

public interface ArgumentPart extends CommandPart {

    List<?> parseValue(CommandContext context, ArgumentStack stack, CommandPart parent);

    @Override
    default void parse(CommandContext context, ArgumentStack stack, CommandPart parent) {
        List<?> values = parseValue(context, stack, parent);
        context.setValue(this, values.isEmpty() ? null : values.get(0));
    }
}
