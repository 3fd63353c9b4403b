/*
 * Drives the mod's eval, multicommand and string commands through the server's dispatcher as typed
 * lines. It then checks each returned int, the messages sent back, and what is left in command
 * storage or on the scoreboard. Every test gets a new server with players Alex and Steve and a
 * level 2 source at a fixed position and rotation, whose messages gather in one list in order.
 */
package org.brinevia.basicallycommandutils;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import org.brinevia.basicallycommandutils.commands.EvalCommand;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

// Runs the mod's commands as the game does: the entrypoint loaded once, each server firing the registration
class BasicallyUtilCommandsTest {
    /**
     * Empty at each test's start, since JUnit makes a new instance per test method by default;
     * whole-list checks rely on that.
     */
    private final List<String> messages = new ArrayList<>();
    private MinecraftServer server;
    private CommandSourceStack source;

    @BeforeAll
    static void loadMod() {
        new BasicallyUtilCommands().onInitialize();
    }

    @BeforeEach
    void startServer() {
        // @a?kills expects 6.0, the mean of Alex's 4 and Steve's 8, so evalReadsScores relies on
        // exactly these two players.
        server = new MinecraftServer(List.of("Alex", "Steve"));
        // Level 2 meets Permissions.COMMANDS_GAMEMASTER; commandsNeedGamemaster lowers it to 1.
        source = sourceAt(2);
    }

    private CommandSourceStack sourceAt(int permissionLevel) {
        // px, py, pz, rx and ry read back 1.5, 64, -3, 30 and -45 from here.
        return new CommandSourceStack(message -> messages.add(message.getString()),
                new Vec3(1.5, 64, -3), new Vec2(30, -45), permissionLevel, server, null);
    }

    private int run(String command) throws CommandSyntaxException {
        // A line that does not parse, or that reaches only nodes the source may not use, throws
        // CommandSyntaxException rather than sending a message.
        return server.getCommands().getDispatcher().execute(command, source);
    }

    private String eval(String expression) throws CommandSyntaxException {
        run("eval " + expression);
        return messages.getLast();
    }

    private String evalError(String expression) throws CommandSyntaxException {
        // Eval errors are expected as a returned 0 with a message, not a thrown exception.
        assertEquals(0, run("eval " + expression));
        return messages.getLast();
    }

    private Tag stored(String id, String key) {
        // An unset id gives an empty compound, so a missing key yields null.
        return server.getCommandStorage().get(Identifier.parse(id)).get(key);
    }

    private void setScores() throws CommandSyntaxException {
        run("scoreboard objectives add kills dummy");
        run("scoreboard players set Alex kills 4");
        run("scoreboard players set Steve kills 8");
    }

    // ===== One test a job =====

    @Test
    void evalComputesAndReturnsWholePart() throws CommandSyntaxException {
        // 3*sqrt(16) is 12, so the value is 14-pi, about 10.86; the returned 10 drops the
        // fraction, and the message keeps it.
        assertEquals(10, run("eval 2+3*sqrt(16)-pi"));
        assertEquals("Result: " + (14 - Math.PI), messages.getLast());
    }

    @Test
    void multicommandRunsEachBlock() throws CommandSyntaxException {
        // The first block stores and echoes "21", and the second reads it back and doubles it, so
        // order matters; 2 matches the two blocks that succeeded.
        assertEquals(2, run("multicommand <c>string set storage t:s n value 21</c><c>eval $t:s$n$*2</c>"));
        assertEquals(List.of("21", "Result: 42.0"), messages);
    }

    @Test
    void stringSetStoresValueAndCopy() throws CommandSyntaxException {
        run("string set storage t:s a value two words");
        run("string set storage t:s b from storage t:s a");
        assertEquals(StringTag.valueOf("two words"), stored("t:s", "a"));
        assertEquals(StringTag.valueOf("two words"), stored("t:s", "b"));
    }

    @Test
    void stringAppendStartsFromNothingThenJoins() throws CommandSyntaxException {
        run("string append storage t:s a value ab");
        assertEquals(StringTag.valueOf("ab"), stored("t:s", "a"));
        run("string append storage t:s a value cd");
        assertEquals(StringTag.valueOf("abcd"), stored("t:s", "a"));
        // Appending a to itself uses the old value: abcd plus abcd gives abcdabcd.
        run("string append storage t:s a from storage t:s a");
        assertEquals(StringTag.valueOf("abcdabcd"), stored("t:s", "a"));
    }

    @Test
    void stringConcatStoresBothParts() throws CommandSyntaxException {
        run("string set storage t:s a value foo");
        run("string set storage t:s b value bar");
        run("string concat storage t:out c storage t:s a storage t:s b");
        assertEquals(StringTag.valueOf("foobar"), stored("t:out", "c"));
    }

    @Test
    void stringToJsonStoresCompoundAsJson() throws CommandSyntaxException {
        // The dotted paths build a compound who; CompoundTag keeps insertion order, which the
        // expected JSON text depends on.
        run("string set storage t:p who.name value Alex");
        run("string set storage t:p who.city value Paris");
        run("string tojson storage t:j out from storage t:p who");
        assertEquals(StringTag.valueOf("{\"name\":\"Alex\",\"city\":\"Paris\"}"), stored("t:j", "out"));
    }

    @Test
    void stringLengthSetsScore() throws CommandSyntaxException {
        setScores();
        run("string set storage t:s a value Paris");
        // 5 is both the returned value and Alex's new score, replacing 4.
        assertEquals(5, run("string length storage t:s a Alex kills"));
        assertEquals("Length: 5", messages.getLast());
        Scoreboard board = server.getScoreboard();
        assertEquals(5, board.getPlayerScoreInfo(ScoreHolder.forNameOnly("Alex"), board.getObjective("kills")).value());
    }

    // ===== /eval rules =====

    @Test
    void evalReadsScores() throws CommandSyntaxException {
        setScores();
        assertEquals("Result: 4.0", eval("Alex?kills"));
        assertEquals("Result: 6.0", eval("@a?kills"));
        assertEquals("Result: 8.0", eval("@a[name=Steve]?kills"));
        assertEquals("Result: 12.0", eval("sum(@a?kills)"));
        // Expects 3: the two scores @a gives plus the argument 1.
        assertEquals("Result: 3.0", eval("len(@a?kills, 1)"));
        assertTrue(evalError("Alex?deaths").startsWith("Eval error: Scoreboard objective does not exist"));
    }

    @Test
    void evalReadsStorage() throws CommandSyntaxException {
        run("string set storage t:s who.age value 12.5");
        run("string set storage t:s who.city value Paris");
        // Numeric text 12.5 reads as 12.5, other text such as Paris gives its length 5, and the
        // compound who gives its key count 2.
        assertEquals("Result: 12.5", eval("$t:s$who.age$"));
        assertEquals("Result: 5.0", eval("$t:s$who.city$"));
        assertEquals("Result: 2.0", eval("$t:s$who$"));
    }

    @Test
    void evalReadsSourcePositionAndRotation() throws CommandSyntaxException {
        assertEquals("Result: 1.5", eval("px"));
        assertEquals("Result: 64.0", eval("py"));
        assertEquals("Result: -3.0", eval("pz"));
        assertEquals("Result: 30.0", eval("rx"));
        assertEquals("Result: -45.0", eval("ry"));
    }

    @Test
    void evalLogic() throws CommandSyntaxException {
        // Results are 1.0 or 0.0, and any nonzero value counts as true, so !5 is 0.
        assertEquals("Result: 1.0", eval("1 < 2 && 3 >= 3 && 2 != 1"));
        assertEquals("Result: 0.0", eval("1 > 2 || 2 <= 1 || 1 == 2"));
        assertEquals("Result: 1.0", eval("0 || !0"));
        assertEquals("Result: 0.0", eval("1 && !5"));
    }

    @Test
    void evalErrorsFailTheCommand() throws EvalCommand.EvalException, CommandSyntaxException {
        assertEquals("Eval error: Unexpected end of expression, expected value", evalError("1 +"));
        assertEquals("Eval error: Unknown function: 'nope'", evalError("nope(1)"));
        assertEquals("Eval error: Expected 1 argument, got 2", evalError("sqrt(4, 9)"));
        // With a null source, arithmetic works, 1+2*3 giving 7 by precedence, but reading the
        // source throws.
        assertEquals(7.0, EvalCommand.evaluateExpression("1 + 2 * 3", null));
        assertEquals("Position context (px) not available without command source", assertThrows(
                EvalCommand.EvalException.class, () -> EvalCommand.evaluateExpression("px", null)).getMessage());
    }

    // ===== /multicommand and /string rules =====

    @Test
    void multicommandReportsFailuresAndReadsLabels() throws CommandSyntaxException {
        // The unknown block is reported and the labelled block still runs; 1 counts only the block
        // that succeeded.
        assertEquals(1, run("multicommand <c>nosuch</c><c:x>eval 5</c:x>"));
        assertEquals(List.of("Error in command: nosuch - Unknown or incomplete command", "Result: 5.0"), messages);
        assertEquals(0, run("multicommand eval 1"));
        assertTrue(messages.getLast().startsWith("No commands found"));
    }

    @Test
    void stringRefusesNonStringsAndUnknownObjectives() throws CommandSyntaxException {
        // Setting a.b makes a a compound, so length on a throws; length on a.b fails softly
        // because no kills objective exists in this test.
        run("string set storage t:s a.b value x");
        CommandSyntaxException e = assertThrows(CommandSyntaxException.class,
                () -> run("string length storage t:s a Alex kills"));
        assertEquals("Target NBT value is not a string", e.getMessage());
        assertEquals(0, run("string length storage t:s a.b Alex kills"));
        assertEquals("Unknown objective: kills", messages.getLast());
    }

    @Test
    void commandsNeedGamemaster() {
        // At level 1 each line is expected to throw from the dispatcher and send no message.
        source = sourceAt(1);
        for (String command : List.of("eval 1", "multicommand <c>eval 1</c>", "string set storage t:s a value x"))
            assertThrows(CommandSyntaxException.class, () -> run(command));
        assertTrue(messages.isEmpty());
    }
}
