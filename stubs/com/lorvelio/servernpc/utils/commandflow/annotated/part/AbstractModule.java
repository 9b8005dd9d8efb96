// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a module that binds in its configure().
package com.lorvelio.servernpc.utils.commandflow.annotated.part;

import java.lang.annotation.Annotation;

public abstract class AbstractModule implements Module {

    private PartInjector injector;

    @Override
    public void configure(PartInjector injector) {
        this.injector = injector;
        configure();
    }

    public abstract void configure();

    protected void bindFactory(Class<?> type, PartFactory factory) {
        injector.bindFactory(new Key(type), factory);
    }

    protected void bindFactory(Key key, PartFactory factory) {
        injector.bindFactory(key, factory);
    }

    protected void bindModifier(Class<? extends Annotation> annotation, PartModifier modifier) {
        injector.bindModifier(annotation, modifier);
    }
}
