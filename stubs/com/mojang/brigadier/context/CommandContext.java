// Stand-in for Mojang's Brigadier: the source and parsed arguments a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public <V> V getArgument(String name, Class<V> type) {
        // A missing name gives null here; Brigadier throws IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
