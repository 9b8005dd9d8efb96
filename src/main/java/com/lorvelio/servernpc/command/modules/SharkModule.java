/*
 * Tells the annotated command framework which part factory builds the argument for each parameter
 * type, and which modifier reworks a part for each annotation. configure binds primitive and boxed
 * numbers and booleans to shared factories. It also binds plain and Text-marked strings, the
 * command context and argument stack, and Switch-marked booleans. The plugin's own NPC, chat color
 * and merchant search types get factories too. Limit, Flag and OptArg get modifiers; OptArg goes
 * through SnakeOptionalModifier so optional arguments can fall back to defaults.
 */
package com.lorvelio.servernpc.command.modules;

import com.lorvelio.npcapi.entities.SnakeNPC;
import com.lorvelio.servernpc.command.factories.ChatColorFactory;
import com.lorvelio.servernpc.command.factories.MerchantFactory;
import com.lorvelio.servernpc.command.factories.SnakeNPCFactory;
import com.lorvelio.servernpc.command.modifier.SnakeOptionalModifier;
import com.lorvelio.servernpc.merchant.MerchantConfig;
import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Flag;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Limit;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.OptArg;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Switch;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Text;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.AbstractModule;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.Key;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.ArgumentStackPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.BooleanPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.ContextFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.DoublePartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.FloatPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.IntegerPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.LongPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.StringPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.StringTextPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.factory.SwitchPartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.modifier.LimitModifier;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.defaults.modifier.ValueFlagModifier;
import com.lorvelio.servernpc.utils.commandflow.stack.ArgumentStack;

import org.bukkit.ChatColor;

public class SharkModule extends AbstractModule {

	@Override
	public void configure() {
		// One factory instance serves both the primitive and the wrapper class, so boolean and
		// Boolean parameters parse alike; double, float, int and long are paired the same way.
		BooleanPartFactory booleanPartFactory = new BooleanPartFactory();
		this.bindFactory(boolean.class, booleanPartFactory);
		this.bindFactory(Boolean.class, booleanPartFactory);
		DoublePartFactory doublePartFactory = new DoublePartFactory();
		this.bindFactory(double.class, doublePartFactory);
		this.bindFactory(Double.class, doublePartFactory);
		FloatPartFactory floatPartFactory = new FloatPartFactory();
		this.bindFactory(Float.class, floatPartFactory);
		this.bindFactory(float.class, floatPartFactory);
		IntegerPartFactory integerPartFactory = new IntegerPartFactory();
		this.bindFactory(int.class, integerPartFactory);
		this.bindFactory(Integer.class, integerPartFactory);
		LongPartFactory longPartFactory = new LongPartFactory();
		this.bindFactory(long.class, longPartFactory);
		this.bindFactory(Long.class, longPartFactory);
		this.bindFactory(String.class, new StringPartFactory());
		// A Key pairs a type with an annotation, so a String parameter marked Text gets
		// StringTextPartFactory while an unmarked String uses StringPartFactory.
		this.bindFactory(new Key(String.class, Text.class), new StringTextPartFactory());
		this.bindFactory(CommandContext.class, new ContextFactory());
		this.bindFactory(ArgumentStack.class, new ArgumentStackPartFactory());
		SwitchPartFactory switchPartFactory = new SwitchPartFactory();
        // Switch-marked booleans are keyed apart from plain booleans and use SwitchPartFactory
        // instead of BooleanPartFactory.
        this.bindFactory(new Key(boolean.class, Switch.class), switchPartFactory);
        this.bindFactory(new Key(Boolean.class, Switch.class), switchPartFactory);
        this.bindModifier(Limit.class, new LimitModifier());
        this.bindModifier(Flag.class, new ValueFlagModifier());
        // SnakeOptionalPart restores the stack after a failed parse and then tries the
        // annotation's default values.
        this.bindModifier(OptArg.class, new SnakeOptionalModifier());
        // These bindings let command methods take a SnakeNPC, ChatColor or MerchantConfig.Searcher
        // parameter directly.
        this.bindFactory(SnakeNPC.class, new SnakeNPCFactory());
        this.bindFactory(ChatColor.class, new ChatColorFactory());
        this.bindFactory(MerchantConfig.Searcher.class, new MerchantFactory());
	}

}
