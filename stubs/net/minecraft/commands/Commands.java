// Stand-in for Minecraft's Commands: builds the server's command tree.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.server.commands.ScoreboardCommand;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only scoreboard is registered here, unlike Minecraft's Commands, which registers every
        // vanilla command.
        ScoreboardCommand.register(dispatcher);
        // What Fabric API adds when the server builds its commands
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(), CommandSelection.DEDICATED);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
