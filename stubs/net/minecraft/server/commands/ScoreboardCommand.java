// Stand-in for Minecraft's /scoreboard: just "objectives add" and "players set".
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ScoreHolderArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

public class ScoreboardCommand {
    private static final ArgumentType<Integer> INTEGER = reader -> {
        String text = reader.readUnquotedString();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(Component.literal("Invalid integer '" + text + "'"));
        }
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("scoreboard")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("objectives").then(Commands.literal("add")
                        .then(Commands.argument("objective", StringArgumentType.word())
                                .then(Commands.argument("criteria", StringArgumentType.word())
                                        .executes(ScoreboardCommand::addObjective)))))
                .then(Commands.literal("players").then(Commands.literal("set")
                        .then(Commands.argument("target", ScoreHolderArgument.scoreHolder())
                                .then(Commands.argument("objective", StringArgumentType.word())
                                        .then(Commands.argument("score", INTEGER)
                                                .executes(ScoreboardCommand::setScore)))))));
    }

    private static int addObjective(CommandContext<CommandSourceStack> context) {
        // The criteria argument is parsed but never read; Minecraft refuses a criterion it does
        // not know and stores it on the objective.
        String name = StringArgumentType.getString(context, "objective");
        if (!context.getSource().getServer().getScoreboard().addObjective(name)) {
            context.getSource().sendFailure(Component.literal("An objective already exists by that name"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Created new objective [" + name + "]"), true);
        return 1;
    }

    private static int setScore(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "objective");
        // Only one holder here; Minecraft's target can name several holders, each given the score.
        ScoreHolder target = ScoreHolderArgument.getName(context, "target");
        int score = context.getArgument("score", Integer.class);
        Scoreboard scoreboard = context.getSource().getServer().getScoreboard();
        Objective objective = scoreboard.getObjective(name);
        // Minecraft also refuses objectives whose criterion is read-only, a check this stub lacks.
        if (objective == null) {
            context.getSource().sendFailure(Component.literal("Unknown scoreboard objective '" + name + "'"));
            return 0;
        }
        scoreboard.getOrCreatePlayerScore(target, objective).set(score);
        context.getSource().sendSuccess(() -> Component.literal(
                "Set [" + name + "] for " + target.getScoreboardName() + " to " + score), true);
        return score;
    }
}
