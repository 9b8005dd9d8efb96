/*
 * Contract for producing the usage message component for a given command context.
 */
package com.lorvelio.servernpc.utils.commandflow.usage;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;

import net.kyori.text.Component;

public interface UsageBuilder {

    Component getUsage(CommandContext context);
}
