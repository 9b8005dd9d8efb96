// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// the arguments of a command line, read one by one.
package com.lorvelio.servernpc.utils.commandflow.stack;

import com.lorvelio.servernpc.utils.commandflow.exception.NoMoreArgumentsException;

public interface ArgumentStack {

    boolean hasNext();

    /**
     * The next argument; throws NoMoreArgumentsException when none is left.
     */
    String next() throws NoMoreArgumentsException;

    String peek() throws NoMoreArgumentsException;

    int getRemaining();

    StackSnapshot getSnapshot();

    void applySnapshot(StackSnapshot snapshot);
}
