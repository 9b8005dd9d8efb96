/*
 * Supplies the command framework with a ChatColorPart for each parameter, named after that
 * parameter; the annotations are ignored.
 */
package com.lorvelio.servernpc.command.factories;

import com.lorvelio.servernpc.command.parts.ChatColorPart;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartFactory;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.lang.annotation.Annotation;
import java.util.List;

public class ChatColorFactory implements PartFactory {

    @Override
    public CommandPart createPart(String name, List<? extends Annotation> annotations) {
        return new ChatColorPart(name);
    }

}
