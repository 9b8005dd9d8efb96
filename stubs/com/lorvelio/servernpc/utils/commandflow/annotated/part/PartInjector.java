// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// the factories and modifiers by which parameters become parts.
package com.lorvelio.servernpc.utils.commandflow.annotated.part;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PartInjector {

    private final Map<Key, PartFactory> factories = new HashMap<>();
    private final Map<Class<? extends Annotation>, PartModifier> modifiers = new LinkedHashMap<>();

    public static PartInjector create() {
        return new PartInjector();
    }

    public void install(Module module) {
        module.configure(this);
    }

    public void bindFactory(Key key, PartFactory factory) {
        factories.put(key, factory);
    }

    public void bindModifier(Class<? extends Annotation> annotation, PartModifier modifier) {
        modifiers.put(annotation, modifier);
    }

    public PartFactory getFactory(Key key) {
        return factories.get(key);
    }

    public PartModifier getModifier(Class<? extends Annotation> annotation) {
        return modifiers.get(annotation);
    }
}
