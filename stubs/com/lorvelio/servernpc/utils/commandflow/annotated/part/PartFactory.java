// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// makes the part that reads a parameter of the type it is bound to.
package com.lorvelio.servernpc.utils.commandflow.annotated.part;

import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.lang.annotation.Annotation;
import java.util.List;

public interface PartFactory {

    CommandPart createPart(String name, List<? extends Annotation> annotations);

    /**
     * The parameter's annotation of the type, or null.
     */
    default <A extends Annotation> A getAnnotation(List<? extends Annotation> annotations, Class<A> type) {
        for (Annotation annotation : annotations) {
            if (type.isInstance(annotation)) return type.cast(annotation);
        }
        return null;
    }
}
