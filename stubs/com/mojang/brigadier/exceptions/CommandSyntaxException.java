// Stand-in for Mojang's Brigadier: a command's input or run was refused.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    /**
     * Takes only the message; Brigadier's constructor also takes the exception type.
     */
    public CommandSyntaxException(Message message) {
        super(message.getString());
    }

    public static class BuiltInExceptions {
        private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
                new SimpleCommandExceptionType(() -> "Unknown or incomplete command");

        public SimpleCommandExceptionType dispatcherUnknownCommand() {
            return UNKNOWN_COMMAND;
        }
    }
}
