// Stand-in for Mojang's Brigadier: string arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType {
    // One word, up to the next space
    public static ArgumentType<String> word() {
        return reader -> reader.readUnquotedString();
    }

    // The rest of the line
    public static ArgumentType<String> greedyString() {
        return reader -> {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getCursor() + rest.length());
            return rest;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
