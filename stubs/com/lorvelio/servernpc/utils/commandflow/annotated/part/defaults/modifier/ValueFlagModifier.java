// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// makes a parameter's part a flag: it reads its value only after its "-NAME".
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.modifier;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Flag;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartModifier;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.lang.annotation.Annotation;
import java.util.List;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

public class ValueFlagModifier implements PartModifier {

    @Override
    public CommandPart modify(CommandPart part, List<? extends Annotation> annotations) {
        String flag = "-" + getModifier(annotations, Flag.class).value();
        return new CommandPart() {
            @Override
            public String getName() {
                return part.getName();
            }

            @Override
            public void parse(CommandContext context, ArgumentStack stack, CommandPart parent) {
                if (stack.hasNext() && stack.peek().equalsIgnoreCase(flag)) {
                    stack.next();
                    part.parse(context, stack, this);
                }
            }

            @Override
            public Component getLineRepresentation() {
                return TextComponent.of("[" + flag + " <" + part.getName() + ">]");
            }
        };
    }
}
