// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// one run of a command: who runs it, the labels typed to reach the command, and the value each
// part read.
package com.lorvelio.servernpc.utils.commandflow;

import com.lorvelio.servernpc.utils.commandflow.command.Command;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext {

    private final Object sender;
    private Command command;
    private List<String> labels = new ArrayList<>();
    private Map<CommandPart, Object> values = new IdentityHashMap<>();

    public CommandContext(Command command, Object sender) {
        this.command = command;
        this.sender = sender;
    }

    public Object getSender() {
        return sender;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setValue(CommandPart part, Object value) {
        values.put(part, value);
    }

    public Object getValue(CommandPart part) {
        return values.get(part);
    }

    public ContextSnapshot getSnapshot() {
        return new ContextSnapshot(command, new ArrayList<>(labels), new IdentityHashMap<>(values));
    }

    public void applySnapshot(ContextSnapshot snapshot) {
        this.command = snapshot.command;
        this.labels = new ArrayList<>(snapshot.labels);
        this.values = new IdentityHashMap<>(snapshot.values);
    }
}
