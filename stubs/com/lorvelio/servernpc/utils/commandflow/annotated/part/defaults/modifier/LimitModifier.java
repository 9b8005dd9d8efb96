// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// lets a parameter's part take at most its Limit of the arguments.
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.modifier;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Limit;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartModifier;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;
import com.lorvelio.servernpc.utils.commandflow.stack.SimpleArgumentStack;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import net.kyori.text.Component;

public class LimitModifier implements PartModifier {

    @Override
    public CommandPart modify(CommandPart part, List<? extends Annotation> annotations) {
        int limit = getModifier(annotations, Limit.class).value();
        return new CommandPart() {
            @Override
            public String getName() {
                return part.getName();
            }

            @Override
            public void parse(CommandContext context, ArgumentStack stack, CommandPart parent) {
                List<String> taken = new ArrayList<>();
                while (stack.hasNext() && taken.size() < limit) taken.add(stack.next());
                part.parse(context, new SimpleArgumentStack(taken), this);
            }

            @Override
            public Component getLineRepresentation() {
                return part.getLineRepresentation();
            }
        };
    }
}
