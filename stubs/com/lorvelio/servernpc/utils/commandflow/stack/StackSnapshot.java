// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// where an argument stack stood.
package com.lorvelio.servernpc.utils.commandflow.stack;

public class StackSnapshot {

    final int position;

    StackSnapshot(int position) {
        this.position = position;
    }
}
