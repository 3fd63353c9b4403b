/*
 * Runs several server commands given in one chat line: the text after "multicommand" is split into
 * <c>...</c> blocks, and each block is run in turn through the server's command dispatcher.
 * register wires the literal to executeMulticommand, which calls parseCommands and then runs each
 * parsed string with the caller's own source.
 */
package org.brinevia.basicallycommandutils.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public class MulticommandCommand {

    /**
     * Only sources with gamemaster permission see or run the command; the greedy string argument
     * takes the rest of the line, spaces included.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("multicommand")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(
                                Commands.argument("commands", StringArgumentType.greedyString())
                                        .executes(MulticommandCommand::executeMulticommand)
                        )
        );
    }

    private static int executeMulticommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String input = StringArgumentType.getString(context, "commands");

        List<String> commands = parseCommands(input);

        // Returning 0 makes the dispatcher treat the whole call as failed.
        if (commands.isEmpty()) {
            context.getSource().sendFailure(Component.literal("No commands found. Use format: <c>command1</c><c>command2</c><c>etc...</c>"));
            return 0;
        }

        CommandSourceStack source = context.getSource();
        // Each block is dispatched with the same source, so it runs with the caller's permissions
        // and position.
        CommandDispatcher<CommandSourceStack> dispatcher = source.getServer().getCommands().getDispatcher();

        int successCount = 0;
        // Blocks run in input order, and an error in one is reported without stopping the rest.
        for (String command : commands) {
            try {
                int result = dispatcher.execute(command, source);
                if (result > 0) {
                    successCount++;
                }
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal("Error in command: " + command + " - " + e.getMessage()));
            } catch (Exception e) {
                source.sendFailure(Component.literal("Error in command: " + command + " - " + e.getClass().getSimpleName() + ": " + e.getMessage()));
            }
        }

        // For example, with three blocks where one throws and one returns 0, the result is 1.
        return successCount;
    }

    private static List<String> parseCommands(String input) {
        List<String> commands = new ArrayList<>();
        // Matches <c>...</c> blocks; the tags may carry an optional ":label" suffix
        Pattern pattern = Pattern.compile("<c(?::.*?)?>(.+?)</c(?::.*?)?>");
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            // Trimming drops surrounding spaces, so a block holding only whitespace is skipped.
            String command = matcher.group(1).trim();
            if (!command.isEmpty()) {
                commands.add(command);
            }
        }

        return commands;
    }
}
