// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// changes the part of a parameter that carries the annotation it is bound to.
package com.lorvelio.servernpc.utils.commandflow.annotated.part;

import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.lang.annotation.Annotation;
import java.util.List;

public interface PartModifier {

    CommandPart modify(CommandPart part, List<? extends Annotation> annotations);

    default <A extends Annotation> A getModifier(List<? extends Annotation> annotations, Class<A> type) {
        for (Annotation annotation : annotations) {
            if (type.isInstance(annotation)) return type.cast(annotation);
        }
        return null;
    }
}
