// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// binds the parts of Bukkit types: the sender of a command, as a CommandSender or as a Player.
package com.lorvelio.servernpc.utils.commandflow.bukkit.factory;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.AbstractModule;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.Key;
import com.lorvelio.servernpc.utils.commandflow.bukkit.annotation.Sender;
import com.lorvelio.servernpc.utils.commandflow.exception.CommandException;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.Collections;
import java.util.List;

import net.kyori.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BukkitModule extends AbstractModule {

    @Override
    public void configure() {
        bindFactory(new Key(CommandSender.class, Sender.class), (name, annotations) -> sender(name, CommandSender.class));
        bindFactory(new Key(Player.class, Sender.class), (name, annotations) -> sender(name, Player.class));
    }

    private static CommandPart sender(String name, Class<?> type) {
        return new ArgumentPart() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<?> parseValue(CommandContext context, ArgumentStack stack, CommandPart parent) {
                if (!type.isInstance(context.getSender())) throw new CommandException("Only players can run this command.");
                return Collections.singletonList(context.getSender());
            }

            @Override
            public Component getLineRepresentation() {
                return null;
            }
        };
    }
}
