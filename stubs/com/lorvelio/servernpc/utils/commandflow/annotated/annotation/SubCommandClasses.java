// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// the command classes that are a command class's sub-commands.
package com.lorvelio.servernpc.utils.commandflow.annotated.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubCommandClasses {

    Class<? extends com.lorvelio.servernpc.utils.commandflow.annotated.CommandClass>[] value();
}
