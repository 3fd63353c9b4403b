// Stand-in for Mojang's Brigadier: a node of the command tree, built in place.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    // Reads this node's word; false when a literal does not match
    protected abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    // Matches the rest of the input against the children this source may reach; the next child is tried when one fails
    public CommandContext<S> findCommand(StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> child : children) {
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                if (!child.requirement.test(source) || !child.parse(reader, parsed)) continue;
                if (!reader.canRead() && child.command != null) return new CommandContext<>(source, parsed, child.command);
                if (!reader.canRead() || reader.read() != ' ')
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
                return child.findCommand(reader, source, parsed);
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        throw error != null ? error : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
    }
}
