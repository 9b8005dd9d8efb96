// Replacement for the commandflow command framework the plug-in carries under its own package (on
// no registry; written from the plug-in's own use of it, and packed into the plug-in jar):
// builds commands from a command class. A class annotated @Command is one command whose methods
// (and @SubCommandClasses) are its sub-commands, the method named "" being its own action; each
// method's parameters become parts through the injector's factories and modifiers.
package com.lorvelio.servernpc.utils.commandflow.annotated;

import com.lorvelio.servernpc.utils.commandflow.CommandContext;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Named;
import com.lorvelio.servernpc.utils.commandflow.annotated.annotation.SubCommandClasses;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.Key;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartFactory;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartInjector;
import com.lorvelio.servernpc.utils.commandflow.annotated.part.PartModifier;
import com.lorvelio.servernpc.utils.commandflow.command.Command;
import com.lorvelio.servernpc.utils.commandflow.exception.CommandException;
import com.lorvelio.servernpc.utils.commandflow.part.CommandPart;
import com.lorvelio.servernpc.utils.commandflow.part.defaults.SequentialCommandPart;
import com.lorvelio.servernpc.utils.commandflow.part.defaults.SubCommandPart;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnnotatedCommandTreeBuilder {

    private final PartInjector injector;

    private AnnotatedCommandTreeBuilder(PartInjector injector) {
        this.injector = injector;
    }

    public static AnnotatedCommandTreeBuilder create(PartInjector injector) {
        return new AnnotatedCommandTreeBuilder(injector);
    }

    public List<Command> fromClass(CommandClass commandClass) {
        Class<?> type = commandClass.getClass();
        List<Command> commands = new ArrayList<>();
        Command ownAction = null;
        for (Method method : type.getMethods()) {
            var annotation = method.getAnnotation(com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command.class);
            if (annotation == null) continue;
            Command command = fromMethod(commandClass, method, annotation);
            if (command.getName().isEmpty()) ownAction = command;
            else commands.add(command);
        }
        SubCommandClasses subClasses = type.getAnnotation(SubCommandClasses.class);
        if (subClasses != null) {
            for (Class<? extends CommandClass> subClass : subClasses.value()) {
                try {
                    commands.addAll(fromClass(subClass.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot create " + subClass, e);
                }
            }
        }
        var annotation = type.getAnnotation(com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command.class);
        if (annotation == null) {
            if (ownAction != null) commands.add(ownAction);
            return commands;
        }
        String[] names = annotation.names();
        Command root = new Command(names[0], Arrays.asList(names).subList(1, names.length), annotation.permission(),
                new SubCommandPart(names[0], commands, ownAction), context -> {
        });
        return List.of(root);
    }

    private Command fromMethod(Object instance, Method method, com.lorvelio.servernpc.utils.commandflow.annotated.annotation.Command annotation) {
        List<CommandPart> parts = new ArrayList<>();
        List<CommandPart> valueParts = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            List<Annotation> annotations = Arrays.asList(parameter.getAnnotations());
            Named named = parameter.getAnnotation(Named.class);
            String name = named != null ? named.value() : parameter.getName();
            PartFactory factory = null;
            for (Annotation each : annotations) {
                if (factory == null) factory = injector.getFactory(new Key(parameter.getType(), each.annotationType()));
            }
            if (factory == null) factory = injector.getFactory(new Key(parameter.getType()));
            if (factory == null) throw new IllegalArgumentException("No part is bound for " + parameter.getType() + " in " + method);
            CommandPart part = factory.createPart(name, annotations);
            valueParts.add(part);
            for (Annotation each : annotations) {
                PartModifier modifier = injector.getModifier(each.annotationType());
                if (modifier != null) part = modifier.modify(part, annotations);
            }
            parts.add(part);
        }
        String[] names = annotation.names();
        return new Command(names[0], Arrays.asList(names).subList(1, names.length), annotation.permission(),
                new SequentialCommandPart(names[0], parts), context -> invoke(instance, method, valueParts, context));
    }

    private void invoke(Object instance, Method method, List<CommandPart> valueParts, CommandContext context) {
        Object[] arguments = new Object[valueParts.size()];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < arguments.length; i++) {
            Object value = context.getValue(valueParts.get(i));
            if (value == null && types[i].isPrimitive()) value = types[i] == boolean.class ? Boolean.FALSE : 0;
            arguments[i] = value;
        }
        try {
            method.invoke(instance, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof CommandException) throw (CommandException) e.getCause();
            throw new IllegalStateException(e.getCause().getMessage() == null ? "An internal error occurred." : e.getCause().getMessage(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
