// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// gives the command's method the run's context; it takes no argument.
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartFactory;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;
import com.lorvelio.servernpc.utils.commandflow.stack.SimpleArgumentStack;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.text.Component;

public class ContextFactory implements PartFactory {

    @Override
    public CommandPart createPart(String name, List<? extends Annotation> annotations) {
        return new ArgumentPart() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<?> parseValue(CommandContext context, ArgumentStack stack, CommandPart parent) {
                return Collections.singletonList(context);
            }

            @Override
            public Component getLineRepresentation() {
                return null;
            }
        };
    }
}
