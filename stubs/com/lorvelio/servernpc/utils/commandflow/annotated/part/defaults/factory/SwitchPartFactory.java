// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a switch: true when its "-NAME" is the next argument.
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Switch;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartFactory;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

public class SwitchPartFactory implements PartFactory {

    @Override
    public CommandPart createPart(String name, List<? extends Annotation> annotations) {
        String flag = "-" + getAnnotation(annotations, Switch.class).value();
        return new ArgumentPart() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<?> parseValue(CommandContext context, ArgumentStack stack, CommandPart parent) {
                boolean on = stack.hasNext() && stack.peek().equalsIgnoreCase(flag);
                if (on) stack.next();
                return Collections.singletonList(on);
            }

            @Override
            public Component getLineRepresentation() {
                return TextComponent.of("[" + flag + "]");
            }
        };
    }
}
