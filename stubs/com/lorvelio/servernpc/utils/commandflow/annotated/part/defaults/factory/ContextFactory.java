// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// gives the command's method the run's context; it takes no argument.
package com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory;

import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartFactory;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.lang.annotation.Annotation;
import java.util.List;

public class ContextFactory implements PartFactory {

    @Override
    public CommandPart createPart(String name, List<? extends Annotation> annotations) {
        return new ReadingPart(name, (context, stack) -> context, false);
    }
}
