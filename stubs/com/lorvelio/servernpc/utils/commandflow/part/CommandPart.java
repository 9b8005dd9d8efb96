// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// one part of a command line: it reads its arguments into the context.
package com.lorvelio.servernpc.utils.commandflow.part;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.Collections;
import java.util.List;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

public interface CommandPart {

    String getName();

    void parse(CommandContext context, ArgumentStack stack, CommandPart parent);

    /**
     * What the argument being typed may become; the stack holds it as its next argument.
     */
    default List<String> getSuggestions(CommandContext context, ArgumentStack stack) {
        return Collections.emptyList();
    }

    /**
     * How the part shows in a usage line, or null when it shows nothing.
     */
    default Component getLineRepresentation() {
        return TextComponent.of("<" + getName() + ">");
    }
}
