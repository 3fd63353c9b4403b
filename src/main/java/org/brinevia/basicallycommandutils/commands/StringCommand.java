/*
 * Registers a gamemaster-only "string" command tree that reads and writes string values in the
 * server's command storage, each addressed by an identifier plus an NBT path. Every executor looks
 * up its arguments by name from the Brigadier context and reads sources through readNbt or
 * readString. Set, append, concat and tojson write their result back through writeString and echo
 * it to the source, while length stores a character count into a scoreboard objective. Argument
 * names such as "destId" and "srcPath" must match between the tree built in register and the
 * executors, or lookup fails at run time.
 */
package org.brinevia.basicallycommandutils.commands;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.serialization.JsonOps;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.commands.arguments.ScoreHolderArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

public class StringCommand {

    /**
     * Thrown by readString when the path resolves to a tag that is not a StringTag, such as an int
     * or a compound, so the command fails with this message.
     */
    private static final SimpleCommandExceptionType NOT_A_STRING =
            new SimpleCommandExceptionType(Component.literal("Target NBT value is not a string"));

    /**
     * Builds the tree: set and append share the destStorage subtree and differ only in their
     * executor pair, while tojson, concat and length spell out their own chains. For example,
     * "string set storage ns:data a.b value hello world" stores "hello world" at a.b.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("string")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));

        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        set.then(destStorage(StringCommand::executeSetValue, StringCommand::executeSetFrom));
        root.then(set);

        LiteralArgumentBuilder<CommandSourceStack> append = Commands.literal("append");
        append.then(destStorage(StringCommand::executeAppendValue, StringCommand::executeAppendFrom));
        root.then(append);

        LiteralArgumentBuilder<CommandSourceStack> toJson = Commands.literal("tojson");
        LiteralArgumentBuilder<CommandSourceStack> toJsonStorage = Commands.literal("storage");
        // tojson accepts only a "from storage" source and has no literal value branch.
        toJsonStorage.then(Commands.argument("destId", IdentifierArgument.id())
                .then(Commands.argument("destPath", NbtPathArgument.nbtPath())
                        .then(Commands.literal("from")
                                .then(Commands.literal("storage")
                                        .then(Commands.argument("srcId", IdentifierArgument.id())
                                                .then(Commands.argument("srcPath", NbtPathArgument.nbtPath())
                                                        .executes(StringCommand::executeToJson)))))));
        toJson.then(toJsonStorage);
        root.then(toJson);

        LiteralArgumentBuilder<CommandSourceStack> concat = Commands.literal("concat");
        LiteralArgumentBuilder<CommandSourceStack> concatStorage = Commands.literal("storage");
        // Argument order is the destination first, then a, then b, and the stored result is a
        // followed by b.
        concatStorage.then(Commands.argument("destId", IdentifierArgument.id())
                .then(Commands.argument("destPath", NbtPathArgument.nbtPath())
                        .then(Commands.literal("storage")
                                .then(Commands.argument("aId", IdentifierArgument.id())
                                        .then(Commands.argument("aPath", NbtPathArgument.nbtPath())
                                                .then(Commands.literal("storage")
                                                        .then(Commands.argument("bId", IdentifierArgument.id())
                                                                .then(Commands.argument("bPath", NbtPathArgument.nbtPath())
                                                                        .executes(StringCommand::executeConcat)))))))));
        concat.then(concatStorage);
        root.then(concat);

        LiteralArgumentBuilder<CommandSourceStack> length = Commands.literal("length");
        LiteralArgumentBuilder<CommandSourceStack> lengthStorage = Commands.literal("storage");
        lengthStorage.then(Commands.argument("srcId", IdentifierArgument.id())
                .then(Commands.argument("srcPath", NbtPathArgument.nbtPath())
                        .then(Commands.argument("target", ScoreHolderArgument.scoreHolder())
                                .then(Commands.argument("objective", StringArgumentType.word())
                                        .executes(StringCommand::executeLength)))));
        length.then(lengthStorage);
        root.then(length);

        dispatcher.register(root);
    }

    /**
     * Returns "storage <destId> <destPath>" with two branches: "value <text>" runs valueExec and
     * "from storage <srcId> <srcPath>" runs fromExec. The greedy string takes the rest of the
     * input, spaces included, so the text must come last.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> destStorage(ValueExec valueExec, ValueExec fromExec) {
        return Commands.literal("storage")
                .then(Commands.argument("destId", IdentifierArgument.id())
                        .then(Commands.argument("destPath", NbtPathArgument.nbtPath())
                                .then(Commands.literal("value")
                                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                                .executes(valueExec::run)))
                                .then(Commands.literal("from")
                                        .then(Commands.literal("storage")
                                                .then(Commands.argument("srcId", IdentifierArgument.id())
                                                        .then(Commands.argument("srcPath", NbtPathArgument.nbtPath())
                                                                .executes(fromExec::run)))))));
    }

    /**
     * Matches the signature of a Brigadier command, so method references can be passed into
     * destStorage and adapted back with valueExec::run.
     */
    private interface ValueExec {
        int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
    }

    private static int executeSetValue(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String text = StringArgumentType.getString(ctx, "text");
        writeString(ctx, "destId", "destPath", text);
        feedback(ctx, text);
        return 1;
    }

    private static int executeSetFrom(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String value = readString(ctx, "srcId", "srcPath");
        writeString(ctx, "destId", "destPath", value);
        feedback(ctx, value);
        return 1;
    }

    /**
     * The destination is read with tryReadString, so appending "ab" to a missing or non-string
     * path stores just "ab".
     */
    private static int executeAppendValue(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String existing = tryReadString(ctx, "destId", "destPath");
        String appended = existing + StringArgumentType.getString(ctx, "text");
        writeString(ctx, "destId", "destPath", appended);
        feedback(ctx, appended);
        return 1;
    }

    /**
     * Unlike the destination, the source must exist and hold a string; otherwise readString throws
     * before anything is written.
     */
    private static int executeAppendFrom(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String existing = tryReadString(ctx, "destId", "destPath");
        String toAppend = readString(ctx, "srcId", "srcPath");
        String result = existing + toAppend;
        writeString(ctx, "destId", "destPath", result);
        feedback(ctx, result);
        return 1;
    }

    private static int executeConcat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String a = readString(ctx, "aId", "aPath");
        String b = readString(ctx, "bId", "bPath");
        String result = a + b;
        writeString(ctx, "destId", "destPath", result);
        feedback(ctx, result);
        return 1;
    }

    /**
     * Any tag type is accepted: NbtOps converts it to a JSON tree and Gson serialises it
     * compactly, so a compound holding a:1 becomes {"a":1}. Gson's default HTML escaping also
     * applies to characters such as < and >.
     */
    private static int executeToJson(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Tag source = readNbt(ctx, "srcId", "srcPath");
        JsonElement json = NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, source);
        String jsonText = new Gson().toJson(json);
        writeString(ctx, "destId", "destPath", jsonText);
        feedback(ctx, jsonText);
        return 1;
    }

    /**
     * The returned count is the string length, so a result of 0 comes from both an empty string
     * and an unknown objective.
     */
    private static int executeLength(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The source is read first, so a missing or non-string value fails before the scoreboard
        // is touched.
        String value = readString(ctx, "srcId", "srcPath");
        ScoreHolder target = ScoreHolderArgument.getName(ctx, "target");
        String objectiveName = StringArgumentType.getString(ctx, "objective");
        CommandSourceStack source = ctx.getSource();
        Scoreboard scoreboard = source.getServer().getScoreboard();
        Objective objective = scoreboard.getObjective(objectiveName);
        if (objective == null) {
            source.sendFailure(Component.literal("Unknown objective: " + objectiveName));
            return 0;
        }
        // Creates the score entry for the holder if it does not exist yet; set then overwrites any
        // previous value.
        ScoreAccess access = scoreboard.getOrCreatePlayerScore(target, objective);
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane adds 2.
        access.set(value.length());
        source.sendSuccess(() -> Component.literal("Length: " + value.length()), true);
        return value.length();
    }

    private static CommandStorage storage(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getServer().getCommandStorage();
    }

    private static Tag readNbt(CommandContext<CommandSourceStack> ctx, String idArg, String pathArg)
            throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(ctx, idArg);
        NbtPathArgument.NbtPath path = NbtPathArgument.getPath(ctx, pathArg);
        CompoundTag root = storage(ctx).get(id);
        // NbtPath.get throws a CommandSyntaxException when nothing matches; when several elements
        // match, only the first is used.
        return path.get(root).get(0);
    }

    private static String readString(CommandContext<CommandSourceStack> ctx, String idArg, String pathArg)
            throws CommandSyntaxException {
        Tag element = readNbt(ctx, idArg, pathArg);
        // Only an actual StringTag passes; numbers and other tags are not converted to text.
        if (element instanceof StringTag stringTag) {
            return stringTag.value();
        }
        throw NOT_A_STRING.create();
    }

    // Missing or non-string values are treated as an empty string
    private static String tryReadString(CommandContext<CommandSourceStack> ctx, String idArg, String pathArg) {
        // Catching Exception turns every read failure, including NOT_A_STRING and a missing path,
        // into an empty string.
        try {
            return readString(ctx, idArg, pathArg);
        } catch (Exception e) {
            return "";
        }
    }

    private static void writeString(CommandContext<CommandSourceStack> ctx, String idArg, String pathArg, String value)
            throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(ctx, idArg);
        NbtPathArgument.NbtPath path = NbtPathArgument.getPath(ctx, pathArg);
        // The path writes into this root compound in place, and storing it back under the same id
        // is what commits the change to storage.
        CompoundTag root = storage(ctx).get(id);
        path.set(root, StringTag.valueOf(value));
        storage(ctx).set(id, root);
    }

    private static void feedback(CommandContext<CommandSourceStack> ctx, String value) {
        // Passing true also broadcasts the feedback to other operators, as with the length
        // message.
        ctx.getSource().sendSuccess(() -> Component.literal(value), true);
    }
}
