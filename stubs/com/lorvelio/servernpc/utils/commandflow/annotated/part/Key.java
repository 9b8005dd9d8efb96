// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a parameter type, alone or with the annotation that picks another factory for it.
package com.lorvelio.servernpc.utils.commandflow.annotated.part;

import java.lang.annotation.Annotation;
import java.util.Objects;

public class Key {

    private final Class<?> type;
    private final Class<? extends Annotation> annotation;

    public Key(Class<?> type, Class<? extends Annotation> annotation) {
        this.type = type;
        this.annotation = annotation;
    }

    public Key(Class<?> type) {
        this(type, null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).type == type && ((Key) o).annotation == annotation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, annotation);
    }
}
