// Stand-in for Minecraft's ScoreHolderArgument: one holder, by name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.scores.ScoreHolder;

public class ScoreHolderArgument {
    public static ArgumentType<ScoreHolder> scoreHolder() {
        // Any word is a plain name; Minecraft also resolves selectors.
        return reader -> ScoreHolder.forNameOnly(reader.readUnquotedString());
    }

    public static ScoreHolder getName(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ScoreHolder.class);
    }
}
