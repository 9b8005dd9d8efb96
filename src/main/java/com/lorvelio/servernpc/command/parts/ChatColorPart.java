/*
 * Parses one command argument into a Bukkit ChatColor and suggests color names as the user types.
 * parseValue consumes one token and yields a one-element list, while getSuggestions tests the
 * typed text against every ChatColor constant.
 */
package com.lorvelio.servernpc.command.parts;

import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;

public class ChatColorPart implements ArgumentPart {

   private final ServerNPC serverNPC = ServerNPC.getInstance();
   private final String name;

   public ChatColorPart(String name) {
      this.name = name;
   }

   public List<ChatColor> parseValue(CommandContext context, ArgumentStack stack, CommandPart part) {
      return Collections.singletonList(this.check(stack));
   }

   public List<String> getSuggestions(CommandContext context, ArgumentStack stack) {
      // Matching is a case-insensitive substring test, so "pur" yields DARK_PURPLE and
      // LIGHT_PURPLE; with no token left the list is empty.
      String next = stack.hasNext() ? stack.next().toLowerCase() : null;
      List<String> values = new ArrayList<>();
      if (next != null) {
         for (ChatColor color : ChatColor.values()) {
            if (color.name().toLowerCase().contains(next)) {
               values.add(color.name());
            }
         }
      }
      return values;
   }

   private ChatColor check(ArgumentStack stack) {
      try {
         // valueOf needs the exact upper-case constant name, so "red" fails while "RED" parses;
         // any exception here, including one from stack.next(), becomes the same parse error.
         return ChatColor.valueOf(stack.next());
      } catch (Exception e) {
         throw new ArgumentParseException("The introduced color do not exist.");
      }
   }

   public String getName() {
      return this.name;
   }
}
