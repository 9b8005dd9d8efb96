/*
 * Wraps a command part that carries an OptArg annotation in a SnakeOptionalPart whose defaults are
 * the annotation's values; a part without the annotation is returned unchanged.
 */
package com.lorvelio.servernpc.command.modifier;

import com.lorvelio.servernpc.command.parts.SnakeOptionalPart;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.OptArg;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartModifier;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

public class SnakeOptionalModifier implements PartModifier {
    
    @Override
    public CommandPart modify(CommandPart part, List<? extends Annotation> list) {
        OptArg opt = this.getModifier(list, OptArg.class);

        if (opt == null)
            return part;
        // The false is the addQuotes argument handed on to OptionalPart.
        return new SnakeOptionalPart(part, false, Arrays.asList(opt.value()));
    }
    
}
