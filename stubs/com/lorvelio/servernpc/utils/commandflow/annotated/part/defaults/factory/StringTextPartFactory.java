// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// reads every argument left as one text.
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartFactory;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringTextPartFactory implements PartFactory {

    @Override
    public CommandPart createPart(String name, List<? extends Annotation> annotations) {
        return new ArgumentPart() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<?> parseValue(CommandContext context, ArgumentStack stack, CommandPart parent) {
                List<String> words = new ArrayList<>();
                words.add(stack.next());
                while (stack.hasNext()) words.add(stack.next());
                return Collections.singletonList(String.join(" ", words));
            }
        };
    }
}
