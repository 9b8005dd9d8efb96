/*
 * Lets commands take a merchant as an argument. The factory creates a MerchantPart for each
 * parameter name. The part reads one token from the argument stack and looks it up in the plugin's
 * merchant config. It also offers completions by matching the typed text against merchant names.
 */
package com.lorvelio.servernpc.command.factories;

import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.merchant.MerchantConfig;
import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartFactory;
import com.lorvelio.servernpc.utils.commandflow.exception.ArgumentParseException;
import com.lorvelio.servernpc.utils.commandflow.part.ArgumentPart;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MerchantFactory implements PartFactory
{

    @Override
    public CommandPart createPart(String name, List<? extends Annotation> annotations)
    {
        return new MerchantPart(name);
    }

    private static class MerchantPart implements ArgumentPart
    {

        private final ServerNPC serverNPC = ServerNPC.getInstance();
        private final String name;

        public MerchantPart(String name)
        {
            this.name = name;
        }

        @Override
        public List<MerchantConfig.Searcher> parseValue(CommandContext context, ArgumentStack stack, CommandPart part)
        {
            // The merchant found is wrapped in an immutable one-element list. A missing merchant
            // throws inside check instead.
            return Collections.singletonList(check(stack));
        }

        @Override
        public List<String> getSuggestions(CommandContext context, ArgumentStack stack)
        {

            // With nothing typed yet there is no search text, so the list stays empty rather than
            // listing every merchant.
            String search = stack.hasNext() ? stack.next().toLowerCase() : null;
            List<String> list = new ArrayList<>();

            if (search != null) {
                for (MerchantConfig.Searcher searcher :
                        this.serverNPC.getMerchants().getMap()) {
                    // Matching is case-insensitive and by substring, e.g. typing "arm" suggests
                    // "Armorer". The name is added in its original case.
                    if (searcher.getName().toLowerCase().contains(search)) {
                        list.add(searcher.getName());
                    }
                }
            }
            return list;
        }

        private MerchantConfig.Searcher check(ArgumentStack stack)
        {
            // stack.next() consumes the token, and a null result from search becomes an
            // ArgumentParseException.
            MerchantConfig.Searcher merchant = this.serverNPC.getMerchants().search(stack.next());
            if (merchant != null) {
                return merchant;
            }
            throw new ArgumentParseException("Merchant does not exist!");
        }

        @Override
        public String getName()
        {
            return this.name;
        }
    }
}
