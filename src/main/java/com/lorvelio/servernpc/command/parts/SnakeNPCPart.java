/*
 * Parses one command argument into a loaded SnakeNPC by looking up its file name in the
 * EntityManager. It suggests loaded NPCs whose file name contains the typed text, ignoring case.
 */
package com.lorvelio.servernpc.command.parts;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnakeNPCPart implements ArgumentPart {

	private final ServerNPC serverNPC = ServerNPC.getInstance();
	private final String name;

	public SnakeNPCPart(String name) {
		this.name = name;
	}

	@Override
	public List<SnakeNPC> parseValue(CommandContext context, ArgumentStack stack, CommandPart part) {
		return Collections.singletonList(check(stack));
	}

	@Override
	public List<String> getSuggestions(CommandContext context, ArgumentStack stack) {
		String next = stack.hasNext() ? stack.next().toLowerCase() : null;
		List<String> values = new ArrayList<>();
		if (next != null) {
			// Suggestions come only from built entities, so NPCs whose settings wait for an
			// unloaded world are not offered.
			for (SnakeNPC npc : this.serverNPC.getEntityManager().getRawEntities()) {
				if (npc.getFileName().toLowerCase().contains(next)) {
					values.add(npc.getFileName());
				}
			}
		}
		return values;
	}

	private SnakeNPC check(ArgumentStack stack) {
		// The lookup is an exact, case-sensitive map key, unlike the case-insensitive suggestions;
		// a name that is not loaded gives null and the parse error.
		SnakeNPC npc = this.serverNPC.getEntityManager().getEntities().get(stack.next());
		if (npc == null) {
			throw new ArgumentParseException("Please enter a valid NPC name.");
		}
		return npc;
	}

	@Override
	public String getName() {
		return this.name;
	}
}
