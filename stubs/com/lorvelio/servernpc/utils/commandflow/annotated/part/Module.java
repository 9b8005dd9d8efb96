// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a set of factory and modifier bindings.
package com.lorvelio.servernpc.utils.commandflow.annotated.part;

public interface Module {

    void configure(PartInjector injector);
}
