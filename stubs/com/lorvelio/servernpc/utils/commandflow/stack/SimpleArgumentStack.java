// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// an argument stack over a list of arguments.
package com.lorvelio.servernpc.utils.commandflow.stack;

import com.lorvelio.servernpc.utils.commandflow.exception.NoMoreArgumentsException;

import java.util.ArrayList;
import java.util.List;

public class SimpleArgumentStack implements ArgumentStack {

    private final List<String> arguments;
    private int position;

    public SimpleArgumentStack(List<String> arguments) {
        this.arguments = new ArrayList<>(arguments);
    }

    @Override
    public boolean hasNext() {
        return position < arguments.size();
    }

    @Override
    public String next() {
        if (!hasNext()) throw new NoMoreArgumentsException();
        return arguments.get(position++);
    }

    @Override
    public String peek() {
        if (!hasNext()) throw new NoMoreArgumentsException();
        return arguments.get(position);
    }

    @Override
    public int getRemaining() {
        return arguments.size() - position;
    }

    @Override
    public StackSnapshot getSnapshot() {
        return new StackSnapshot(position);
    }

    @Override
    public void applySnapshot(StackSnapshot snapshot) {
        this.position = snapshot.position;
    }
}
