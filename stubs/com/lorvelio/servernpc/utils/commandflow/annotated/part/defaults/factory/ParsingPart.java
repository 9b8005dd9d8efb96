// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a part that reads one argument through a parser, within a parameter's Range if it has one. A
// value out of range, typed or an optional argument's default, is no parse error to fall back
// from: it stops the command.
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Range;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.exception.CommandException;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

class ParsingPart implements ArgumentPart {

    private final String name;
    private final String kind;
    private final Function<String, Object> parser;
    private final Range range;

    ParsingPart(String name, String kind, Function<String, Object> parser, List<? extends Annotation> annotations) {
        this.name = name;
        this.kind = kind;
        this.parser = parser;
        this.range = (Range) annotations.stream().filter(Range.class::isInstance).findFirst().orElse(null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<?> parseValue(CommandContext context, ArgumentStack stack, CommandPart parent) {
        String argument = stack.next();
        Object value;
        try {
            value = parser.apply(argument);
        } catch (RuntimeException e) {
            throw new ArgumentParseException("\"" + argument + "\" is not a valid " + kind + ".");
        }
        if (range != null && value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number < range.min() || number > range.max()) {
                throw new CommandException(name + " must be between " + range.min() + " and " + range.max() + ".");
            }
        }
        return Collections.singletonList(value);
    }
}
