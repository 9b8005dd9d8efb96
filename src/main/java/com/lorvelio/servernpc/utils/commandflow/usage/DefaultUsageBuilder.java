/*
 * Builds a command's usage component. A usage set on the command wins; otherwise the invoked
 * labels are joined by spaces and followed by the part's line form, so labels npc and create with
 * line <name> give "npc create <name>".
 */
package com.lorvelio.servernpc.utils.commandflow.usage;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.command.Command;

import net.kyori.text.Component;
import net.kyori.text.TextComponent;

public class DefaultUsageBuilder implements UsageBuilder {

    public DefaultUsageBuilder() {}

    @Override
    public Component getUsage(CommandContext context) {
        Command command = context.getCommand();
        Component usage = command.getUsage();

        if (usage != null) {
            return usage;
        }

        Component text = TextComponent.of(String.join(" ", context.getLabels()));

        Component message = command.getPart().getLineRepresentation();

        // Without a line form, only the joined labels are returned, with no trailing space.
        if (message != null) {
            return text.append(TextComponent.of(" ")).append(message);
        }

        return text;
    }
}
