// Stand-in for Minecraft's IdentifierArgument: a namespace:path id.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class IdentifierArgument {
    public static ArgumentType<Identifier> id() {
        return reader -> {
            try {
                return Identifier.parse(reader.readUnquotedString());
            } catch (IllegalArgumentException e) {
                // The parse message is passed on here; Minecraft throws its own invalid-id error.
                throw new CommandSyntaxException(Component.literal(e.getMessage()));
            }
        };
    }

    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Identifier.class);
    }
}
