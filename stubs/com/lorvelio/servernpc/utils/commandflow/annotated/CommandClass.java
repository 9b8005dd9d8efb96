// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// a class whose annotated methods are commands.
package com.lorvelio.servernpc.utils.commandflow.annotated;

public interface CommandClass {
}
