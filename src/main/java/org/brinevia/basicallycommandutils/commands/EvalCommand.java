/*
 * Registers a gamemaster-only eval command that evaluates the rest of the command line as an
 * arithmetic and logic expression, shows the double result and returns it as the command's int
 * result. A regex Tokenizer splits the text into typed tokens, then a recursive-descent Parser
 * walks them with a single cursor and computes values directly, building no syntax tree. Values
 * can be number literals, named constants, the source's position and rotation, scoreboard scores
 * written as target?objective, and command storage NBT read through $id$path$ tokens. These are
 * combined with math, comparison, logic and built-in functions, and every failure surfaces as an
 * EvalException carrying the expression and a character position for a caret-style log message.
 */
package org.brinevia.basicallycommandutils.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvalCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger("basicallyutilcommands/eval");

    /**
     * Only sources with gamemaster permission can run the command; greedyString hands the whole
     * remainder of the input, spaces included, to the evaluator as one string.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("eval")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.argument("expression", StringArgumentType.greedyString())
                                .executes(EvalCommand::execute)
                        )
        );
    }

    /**
     * The value is shown as a double but returned cast to int, which truncates toward zero (3.7
     * gives 3, -3.7 gives -3), maps NaN to 0 and saturates Infinity at Integer.MAX_VALUE. On an
     * EvalException the detailed caret message goes to the log, only the short message goes to the
     * player, and 0 is returned, the same as a genuine result of 0.
     */
    private static int execute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        final String expression = StringArgumentType.getString(context, "expression");

        try {
            double result = evaluateExpression(expression, context.getSource());
            context.getSource().sendSuccess(() -> Component.literal("Result: " + result), false);
            return (int) result;
        } catch (EvalException e) {
            LOGGER.error("Eval expression failed: {}", e.getDetailedMessage());
            context.getSource().sendFailure(Component.literal("Eval error: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Accepts a null source for pure math; identifiers that need the source then fail with their
     * own EvalException. Any other exception from tokenizing, parsing or game lookups is wrapped
     * with position -1, so callers need to catch only EvalException.
     */
    public static double evaluateExpression(String expression, CommandSourceStack source) throws EvalException {
        try {
            ExpressionEvaluator evaluator = new ExpressionEvaluator(source, expression);
            return evaluator.evaluate(expression);
        } catch (EvalException e) {
            throw e; // Re-throw EvalException as-is
        } catch (Exception e) {
            throw new EvalException("Unexpected error: " + e.getMessage(), expression, -1);
        }
    }

    // ========== Exception Classes ==========

    public static class EvalException extends Exception {
        /**
         * The full input text, used here only to build the caret display in getDetailedMessage.
         */
        private final String expression;
        /**
         * Character index into expression; -1, or any value outside 0 to length-1, means the
         * position is unknown.
         */
        private final int position;

        public EvalException(String message, String expression, int position) {
            super(message);
            this.expression = expression;
            this.position = position;
        }

        /**
         * The labels "Expression: " and "Position:   " are both twelve characters, so padding with
         * position spaces puts the caret under the offending character: for "1 + x" at position 4
         * it lands under x. End-of-input errors pass expression.length(), which falls into the
         * plain two-line form.
         */
        public String getDetailedMessage() {
            if (position < 0 || position >= expression.length()) {
                return String.format("Expression: %s\nError: %s", expression, getMessage());
            }
            return String.format("[pos %d] %s\n  Expression: %s\n  Position:   %s^",
                position, getMessage(), expression, " ".repeat(position));
        }
    }

    // ========== Main Evaluator ==========

    private static class ExpressionEvaluator {
        private final CommandSourceStack source;
        private final Tokenizer tokenizer;
        private final String expression;

        ExpressionEvaluator(CommandSourceStack source, String expression) {
            this.tokenizer = new Tokenizer();
            this.source = source;
            this.expression = expression;
        }

        /**
         * Each call builds a fresh Parser, so the cursor never carries over between evaluations,
         * while the Tokenizer holds no state and is reused.
         */
        double evaluate(String expr) throws EvalException {
            List<Token> tokens = tokenizer.tokenize(expr);
            Parser parser = new Parser(tokens, source, expr);
            return parser.parse();
        }
    }

    // ========== Tokenizer ==========

    private static class Tokenizer {
        /**
         * Alternatives are tried left to right at each position and the first match wins, so order
         * matters: storage references come first so their ids and paths are not split, decimals
         * precede integers so 1.5 stays one token, and two-character operators precede single ones
         * so <= is not read as < and =. Minus is never part of a number literal; negation is left
         * to the parser. Identifiers may begin with #.
         */
        private static final Pattern TOKEN_PATTERN = Pattern.compile(
                "\\$[^\\$]+\\$[^\\$]+\\$|" +   // $storage_id$path$
                "\\d*\\.\\d+|\\d+|" +
                "&&|\\|\\||" +
                "==|!=|<=|>=|[<>]=?|" +
                "@[aeprs](?:\\[[^]]*])?|" + // @selectors
                "[a-zA-Z_#][a-zA-Z0-9_]*|" +
                "[+\\-*/%^()\\[\\]]|" +
                "!|\\?|,"
        );

        /**
         * Collects every match in order; text matching no alternative, such as spaces, a lone = or
         * &, or a stray dot, is skipped without error. For "2*(px+1)" the tokens are NUMBER 2,
         * OPERATOR *, LPAREN, IDENTIFIER px, OPERATOR +, NUMBER 1, RPAREN.
         */
        List<Token> tokenize(String input) {
            List<Token> tokens = new ArrayList<>();
            Matcher matcher = TOKEN_PATTERN.matcher(input);
            while (matcher.find()) {
                String v = matcher.group();
                tokens.add(new Token(typeOf(v), v));
            }
            return tokens;
        }

        /**
         * Re-derives the type from the matched text alone; since every input already matched
         * TOKEN_PATTERN, anything that is not storage, a number, a comparison, logic, punctuation,
         * an arithmetic operator or a selector is an identifier.
         */
        private TokenType typeOf(String v) {
            if (v.startsWith("$")) return TokenType.STORAGE;
            if (v.matches("\\d*\\.\\d+|\\d+")) return TokenType.NUMBER;
            if (v.matches("==|!=|<=|>=|<|>")) return TokenType.COMPARISON;
            if (v.equals("&&")) return TokenType.AND;
            if (v.equals("||")) return TokenType.OR;
            return switch (v) {
                case "!" -> TokenType.NOT;
                case "(" -> TokenType.LPAREN;
                case ")" -> TokenType.RPAREN;
                case "[" -> TokenType.LBRACKET;
                case "]" -> TokenType.RBRACKET;
                case "?" -> TokenType.QUESTION;
                case "," -> TokenType.COMMA;
                default -> v.matches("[+\\-*/%^]") ? TokenType.OPERATOR :
                           (v.startsWith("@") ? TokenType.SELECTOR : TokenType.IDENTIFIER);
            };
        }
    }

    private enum TokenType {
        NUMBER, OPERATOR, COMPARISON, AND, OR, NOT, LPAREN, RPAREN,
        LBRACKET, RBRACKET, IDENTIFIER, SELECTOR, STORAGE, QUESTION, COMMA
    }

    /**
     * value keeps the exact matched text, which findTokenPosition searches for in the expression
     * to recover error positions.
     */
    private record Token(TokenType type, String value) {
    }

    // ========== Parser ==========

    private static class Parser {
        /**
         * Tokens are consumed through the shared cursor pos: every rule method starts at pos and
         * leaves it on the first token it did not use.
         */
        private final List<Token> tokens;
        private int pos = 0;
        private final CommandSourceStack source;
        private final String expression;

        Parser(List<Token> tokens, CommandSourceStack source, String expression) {
            this.tokens = tokens;
            this.source = source;
            this.expression = expression;
        }

        /**
         * Precedence climbs from or through and, comparison, addSub, mulDiv and power to unary and
         * primary, each level calling the next tighter one. Tokens left over after the top-level
         * or are an error, so "1 2" fails on the '2'.
         */
        double parse() throws EvalException {
            double v = or();
            if (pos != tokens.size()) {
                Token unexpected = tokens.get(pos);
                throw new EvalException("Unexpected token: '" + unexpected.value + "' (type: " + 
                    unexpected.type + ")", expression, findTokenPosition(unexpected));
            }
            return v;
        }

        /**
         * The local pos shadows the cursor field, so this lookup never moves the parser. Tokens
         * are matched by identity and each search starts after the previous token's text, so
         * repeated text is told apart: in "1+1" the second 1 is found at index 2, not 0.
         */
        private int findTokenPosition(Token target) {
            // Simple heuristic: count from start to find the token
            int pos = 0;
            for (int i = 0; i < tokens.size(); i++) {
                Token t = tokens.get(i);
                pos = expression.indexOf(t.value, pos);
                if (pos < 0) return -1;
                if (t == target) return pos;
                pos += t.value.length();
            }
            return Math.max(0, pos - 1);
        }

        /**
         * Both operands are always evaluated, with no short-circuit, so score lookups, rand calls
         * and errors on the right still happen when the left is already true; the result is
         * normalised to 0 or 1, so 2 || 0 gives 1.
         */
        private double or() throws EvalException {
            double left = and();
            while (pos < tokens.size() && tokens.get(pos).type == TokenType.OR) {
                pos++;
                double right = and();
                left = (left == 0 && right == 0) ? 0 : 1;
            }
            return left;
        }

        /**
         * Evaluates both sides like or(); any non-zero value counts as true, so 3 && 0.5 gives 1
         * and 3 && 0 gives 0.
         */
        private double and() throws EvalException {
            double left = comparison();
            while (pos < tokens.size() && tokens.get(pos).type == TokenType.AND) {
                pos++;
                double right = comparison();
                left = (left != 0 && right != 0) ? 1 : 0;
            }
            return left;
        }

        /**
         * At most one comparison per level, so "1 < 2 < 3" stops after 1 < 2 and parse() rejects
         * the leftover <; chains need parentheses. Doubles are compared exactly, so 0.1 + 0.2 ==
         * 0.3 yields 0.
         */
        private double comparison() throws EvalException {
            double left = addSub();
            if (pos < tokens.size() && tokens.get(pos).type == TokenType.COMPARISON) {
                Token op = tokens.get(pos++);
                double right = addSub();
                return switch (op.value) {
                    case "==" -> left == right ? 1 : 0;
                    case "!=" -> left != right ? 1 : 0;
                    case "<" -> left < right ? 1 : 0;
                    case "<=" -> left <= right ? 1 : 0;
                    case ">" -> left > right ? 1 : 0;
                    case ">=" -> left >= right ? 1 : 0;
                    default -> throw new EvalException("Unknown comparison operator: " + op.value, expression, -1);
                };
            }
            return left;
        }

        /**
         * Left-associative loop: 10 - 3 - 2 is (10 - 3) - 2 = 5. It stops at the first token that
         * is not + or -, leaving it for the caller.
         */
        private double addSub() throws EvalException {
            double v = mulDiv();
            while (pos < tokens.size()) {
                Token t = tokens.get(pos);
                if (t.type != TokenType.OPERATOR || (!t.value.equals("+") && !t.value.equals("-"))) break;
                pos++;
                double r = mulDiv();
                v = t.value.equals("+") ? v + r : v - r;
            }
            return v;
        }

        /**
         * Left-associative like addSub. Division and remainder follow IEEE double rules, so 1/0 is
         * Infinity and 0/0 is NaN instead of an error, and % keeps the dividend's sign: -7 % 3
         * gives -1.
         */
        private double mulDiv() throws EvalException {
            double v = power();
            while (pos < tokens.size()) {
                Token t = tokens.get(pos);
                if (t.type != TokenType.OPERATOR || (!t.value.equals("*") && !t.value.equals("/") && !t.value.equals("%")))
                    break;
                pos++;
                double r = power();
                switch (t.value) {
                    case "*" -> v *= r;
                    case "/" -> v /= r;
                    case "%" -> v %= r;
                }
            }
            return v;
        }

        /**
         * Right-associative because the exponent is parsed by a recursive power() call: 2^3^2 is
         * 2^9 = 512. The base comes from unary(), so a leading minus binds tighter than ^: -2^2 is
         * (-2)^2 = 4, while 2^-1 is 0.5.
         */
        private double power() throws EvalException {
            double v = unary();
            if (pos < tokens.size()) {
                Token t = tokens.get(pos);
                if (t.type == TokenType.OPERATOR && t.value.equals("^")) {
                    pos++;
                    v = Math.pow(v, power());
                }
            }
            return v;
        }

        /**
         * Prefix operators nest through recursion: --3 is 3 and !!5 is 1. ! turns 0 into 1 and any
         * other value into 0.
         */
        private double unary() throws EvalException {
            if (pos < tokens.size()) {
                Token t = tokens.get(pos);
                if (t.type == TokenType.NOT) {
                    pos++;
                    double v = unary();
                    return v == 0 ? 1 : 0;
                }
                if (t.type == TokenType.OPERATOR && (t.value.equals("+") || t.value.equals("-"))) {
                    pos++;
                    double v = unary();
                    return t.value.equals("-") ? -v : v;
                }
            }
            return primary();
        }

        /**
         * Checks run in order: grouping, number literals, storage, named constants and source
         * context, function calls, then score references. Identifier names are lowercased first,
         * so PI and Sin(x) work; rad and deg are conversion factors, so 90*rad is pi/2. A constant
         * name is matched before the call check, so e(1) yields e and then fails on the leftover
         * (.
         */
        private double primary() throws EvalException {
            if (pos >= tokens.size()) {
                throw new EvalException("Unexpected end of expression, expected value", expression, expression.length());
            }
            Token t = tokens.get(pos);

            // Parentheses and square brackets both group, but each must close with its own kind:
            // (1] fails in expect.
            if (t.type == TokenType.LPAREN) {
                pos++;
                double v = or();
                expect(TokenType.RPAREN);
                return v;
            }
            if (t.type == TokenType.LBRACKET) {
                pos++;
                double v = or();
                expect(TokenType.RBRACKET);
                return v;
            }
            if (t.type == TokenType.NUMBER) {
                pos++;
                return Double.parseDouble(t.value);
            }
            if (t.type == TokenType.STORAGE) {
                pos++;
                return storageValue(t.value);
            }
            if (t.type == TokenType.IDENTIFIER) {
                String name = t.value.toLowerCase();
                // px, py and pz read the source's position, so they follow execute positioned or
                // at; rx and ry read the source's rotation.
                if (name.equals("px")) { pos++; if (source == null) throw new EvalException("Position context (px) not available without command source", expression, findTokenPosition(t)); return source.getPosition().x; }
                if (name.equals("py")) { pos++; if (source == null) throw new EvalException("Position context (py) not available without command source", expression, findTokenPosition(t)); return source.getPosition().y; }
                if (name.equals("pz")) { pos++; if (source == null) throw new EvalException("Position context (pz) not available without command source", expression, findTokenPosition(t)); return source.getPosition().z; }
                if (name.equals("rx")) { pos++; if (source == null) throw new EvalException("Rotation context (rx) not available without command source", expression, findTokenPosition(t)); return source.getRotation().x; }
                if (name.equals("ry")) { pos++; if (source == null) throw new EvalException("Rotation context (ry) not available without command source", expression, findTokenPosition(t)); return source.getRotation().y; }
                if (name.equals("pi")) { pos++; return Math.PI; }
                if (name.equals("tau")) { pos++; return Math.PI * 2; }
                if (name.equals("e")) { pos++; return Math.E; }
                if (name.equals("rad")) { pos++; return Math.PI / 180.0; }
                if (name.equals("deg")) { pos++; return 180.0 / Math.PI; }

                // An identifier directly followed by ( is a call: pos += 2 consumes the name and
                // the parenthesis, and functionArgs consumes through the closing one.
                if (peek(TokenType.LPAREN, 1)) {
                    pos += 2;
                    List<Double> args = functionArgs();
                    return evalFunction(name, args);
                }
            }
            // A bare score reference evaluates to the average of its scores.
            if (isBareScoreRef()) {
                // Here the scores collapse to one value, e.g. kills of 2 and 4 give 3; a selector
                // matching nobody yields 0 rather than an error.
                List<Double> v = scoreRefList();
                if (v.isEmpty()) return 0;
                return v.stream().mapToDouble(d -> d).average().orElse(0);
            }
            // Reached for tokens that cannot start a value, such as ), a comma or ?, and for a
            // selector or unknown identifier not followed by ?objective.
            throw new EvalException("Cannot parse token: '" + t.value + "' (type: " + t.type + ")", expression, findTokenPosition(t));
        }

        // ===== Function arguments & list expressions =====

        private List<Double> functionArgs() throws EvalException {
            // Called with the cursor just past the opening parenthesis. Arguments are flattened
            // into one list because a score reference can contribute several values: sum(@a?kills,
            // 5) with scores 2 and 4 receives [2, 4, 5] and gives 11. Empty parentheses give an
            // empty list.
            List<Double> out = new ArrayList<>();
            if (peek(TokenType.RPAREN, 0)) {
                pos++;
                return out;
            }
            out.addAll(argument());
            while (peek(TokenType.COMMA, 0)) {
                pos++;
                out.addAll(argument());
            }
            expect(TokenType.RPAREN);
            return out;
        }

        private List<Double> argument() throws EvalException {
            // A score reference keeps its separate values only when it forms the whole argument,
            // meaning the token after target ? objective is a comma, ) or the end. Otherwise, as
            // in max(@a?kills * 2), or() runs and primary() averages the scores first, so 2 and 4
            // become 3 * 2 = 6.
            if (isBareScoreRef()) {
                int after = pos + 3;
                if (after >= tokens.size()
                        || tokens.get(after).type == TokenType.COMMA
                        || tokens.get(after).type == TokenType.RPAREN) {
                    return scoreRefList();
                }
            }
            return List.of(or());
        }

        private boolean isBareScoreRef() {
            // Pure three-token lookahead that consumes nothing; fewer than three remaining tokens
            // can never form target ? objective. The objective must tokenize as one identifier.
            if (pos + 2 >= tokens.size()) return false;
            Token a = tokens.get(pos), b = tokens.get(pos + 1), c = tokens.get(pos + 2);
            return (a.type == TokenType.IDENTIFIER || a.type == TokenType.SELECTOR)
                    && b.type == TokenType.QUESTION
                    && c.type == TokenType.IDENTIFIER;
        }

        private List<Double> scoreRefList() throws EvalException {
            Token t = tokens.get(pos);
            return scoreRefList(t.value);
        }

        private List<Double> scoreRefList(String target) throws EvalException {
            // Callers reach this only after isBareScoreRef matched, so both expect calls succeed;
            // pos++ consumes the target whatever its type.
            pos++; // consume the target
            expect(TokenType.QUESTION);
            Token obj = expect(TokenType.IDENTIFIER);
            return getScores(target, obj.value);
        }

        private List<Double> getScores(String target, String objective) throws EvalException {
            // Returns one value per resolved holder, with 0 for a holder that has no score on the
            // objective, so len() counts holders rather than set scores. A missing objective stops
            // the whole evaluation.
            if (source == null)
                throw new EvalException("Scoreboard access requires command source", expression, expression.indexOf(objective));
            Scoreboard board = source.getServer().getScoreboard();
            Objective obj = board.getObjective(objective);
            if (obj == null)
                throw new EvalException("Scoreboard objective does not exist: '" + objective + "'", expression, expression.indexOf(objective));

            List<String> holders = resolveTargets(target);

            List<Double> out = new ArrayList<>();
            for (String h : holders) {
                ScoreHolder holder = ScoreHolder.forNameOnly(h);
                ReadOnlyScoreInfo s = board.getPlayerScoreInfo(holder, obj);
                out.add(s == null ? 0d : s.value());
            }

            return out;
        }

        private List<String> resolveTargets(String target) throws EvalException {
            // A target without @ is taken literally as a score holder name, such as a player name
            // or #counter, and is not checked to exist. Selectors are parsed with the game's
            // selector parser and resolved against the command source, so @s is the executing
            // entity; any failure in parsing or lookup is reported as an invalid selector.
            if (!target.startsWith("@")) {
                return List.of(target);
            }
            if (source == null)
                throw new EvalException("Entity selectors require command source", expression, expression.indexOf(target));
            try {
                EntitySelectorParser parser = new EntitySelectorParser(new StringReader(target), true);
                EntitySelector selector = parser.parse();
                Collection<? extends Entity> entities = selector.findEntities(source);
                List<String> out = new ArrayList<>();
                for (Entity e : entities) out.add(e.getScoreboardName());
                return out;
            } catch (Exception e) {
                throw new EvalException("Invalid entity selector: '" + target + "' (" + e.getMessage() + ")", expression, expression.indexOf(target));
            }
        }

        // ===== Storage: $storage_id$nbt.path$ =====

        private double storageValue(String raw) throws EvalException {
            // primary() has already advanced past the storage token, so error positions use
            // tokens.get(pos - 1).
            if (source == null)
                throw new EvalException("Storage references require command source", expression, findTokenPosition(tokens.get(pos - 1)));
            // The -1 limit keeps trailing empty strings, so a token like $ns:data$a.b$ splits into
            // exactly four parts: empty, the storage id, the path, empty.
            String[] parts = raw.split("\\$", -1);
            if (parts.length != 4 || parts[0].length() != 0 || parts[3].length() != 0)
                throw new EvalException("Invalid storage reference syntax", expression, findTokenPosition(tokens.get(pos - 1)));
            String storageId = parts[1];
            String path = parts[2];
            Identifier identifier;
            try {
                identifier = Identifier.parse(storageId);
            } catch (Exception e) {
                throw new EvalException("Invalid storage identifier: " + storageId, expression, findTokenPosition(tokens.get(pos - 1)));
            }
            CompoundTag storage = source.getServer().getCommandStorage().get(identifier);
            NbtPathArgument.NbtPath nbtPath;
            try {
                // The path uses the data command's NBT path syntax, so a path like list[] can
                // select several tags.
                nbtPath = NbtPathArgument.nbtPath().parse(new StringReader(path));
            } catch (CommandSyntaxException e) {
                throw new EvalException("Invalid NBT path: " + e.getMessage(), expression, findTokenPosition(tokens.get(pos - 1)));
            }

            List<? extends Tag> values;
            try { values = nbtPath.get(storage); } catch (CommandSyntaxException e) {
                throw new EvalException("Invalid NBT path: " + e.getMessage(), expression, findTokenPosition(tokens.get(pos - 1)));
            }

            // Every matched tag is converted by nbtValue and the results averaged: a path matching
            // 1, 2 and 6 yields 3.
            return values == null || values.isEmpty() ? 0d : values.stream().mapToDouble(this::nbtValue).average().orElse(0d);
        }

        /**
         * Turns any tag into a number: numeric tags give their value; strings give 1 or 0 for true
         * or false in any case, else their parsed number, else their length; containers and arrays
         * give their element count. "12.5" gives 12.5, "hello" gives 5, a compound with two keys
         * gives 2, and other tag types give 0.
         */
        private double nbtValue(Tag element) {
            if (element instanceof NumericTag number) return number.doubleValue();
            if (element instanceof StringTag string) {
                String text = string.value();

                if (text.equalsIgnoreCase("true")) return 1;
                if (text.equalsIgnoreCase("false")) return 0;

                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException ignored) {
                    return text.length();
                }
            }
            if (element instanceof ListTag list) return list.size();
            if (element instanceof CompoundTag compound) return compound.keySet().size();
            if (element instanceof ByteArrayTag byteArray) return byteArray.getAsByteArray().length;
            if (element instanceof IntArrayTag intArray) return intArray.getAsIntArray().length;
            if (element instanceof LongArrayTag longArray) return longArray.getAsLongArray().length;

            return 0;
        }

        // ===== Plumbing =====

        private boolean peek(TokenType t, int off) {
            // Lookahead without consuming; off 1 inspects the token after the current one, and any
            // index past the end yields false.
            int i = pos + off;
            return i < tokens.size() && tokens.get(i).type == t;
        }

        /**
         * Consumes and returns the token when it has the wanted type; otherwise the message names
         * types in lower case, so "(1+2" gives Expected rparen, got end of expression, positioned
         * at expression.length().
         */
        private Token expect(TokenType t) throws EvalException {
            if (pos < tokens.size() && tokens.get(pos).type == t) return tokens.get(pos++);
            String expected = t.toString().toLowerCase();
            String got = pos < tokens.size() ? tokens.get(pos).type.toString().toLowerCase() + " ('" + tokens.get(pos).value + "')" : "end of expression";
            throw new EvalException("Expected " + expected + ", got " + got, expression, pos < tokens.size() ? findTokenPosition(tokens.get(pos)) : expression.length());
        }

        /**
         * name is already lowercased and a is the flattened argument list, so min, max, sum, avg
         * and len accept any number of values while the others check their exact count.
         */
        private double evalFunction(String name, List<Double> a) throws EvalException {
            return switch (name) {
                // Math functions
                case "min" -> a.stream().mapToDouble(d -> d).min().orElseThrow(() -> new EvalException("min() expects at least 1 value, got 0", expression, -1));
                case "max" -> a.stream().mapToDouble(d -> d).max().orElseThrow(() -> new EvalException("max() expects at least 1 value, got 0", expression, -1));
                // The sum of no values is 0 and avg of none is 0, unlike min and max, which reject
                // an empty list.
                case "sum" -> a.stream().mapToDouble(d -> d).sum();
                case "avg" -> a.stream().mapToDouble(d -> d).average().orElse(0);
                case "len" -> a.size();
                case "clamp" -> {
                    // Arguments are (value, low, high): clamp(15, 0, 10) is 10, and if low exceeds
                    // high the result is low.
                    if (a.size() != 3) throw new EvalException("clamp() expects 3 arguments, got " + a.size(), expression, -1);
                    yield Math.max(a.get(1), Math.min(a.get(2), a.get(0)));
                }
                case "abs" -> Math.abs(one(a));
                case "floor" -> Math.floor(one(a));
                case "ceil" -> Math.ceil(one(a));
                // Math.round returns a long, widened back to double; halves round up, so
                // round(2.5) is 3 and round(-2.5) is -2.
                case "round" -> Math.round(one(a));
                case "sqrt" -> Math.sqrt(one(a));
                case "pow" -> {
                    if (a.size() != 2) throw new EvalException("pow() expects 2 arguments, got " + a.size(), expression, -1);
                    yield Math.pow(a.get(0), a.get(1));
                }
                // Trigonometry
                case "sin" -> Math.sin(one(a));
                // sin, cos and tan take radians; combine with rad for degrees, so sin(90*rad) is
                // 1.
                case "cos" -> Math.cos(one(a));
                case "tan" -> Math.tan(one(a));
                // Interpolation
                case "lerp" -> {
                    // lerp(a, b, t) is not clamped: lerp(10, 20, 0.25) is 12.5 and t = 2 gives 30.
                    if (a.size() != 3) throw new EvalException("lerp() expects 3 arguments, got " + a.size(), expression, -1);
                    yield a.get(0) + (a.get(1) - a.get(0)) * a.get(2);
                }
                case "smoothstep" -> {
                    // smoothstep(edge0, edge1, x) first normalises x into 0 to 1, then applies 3t²
                    // - 2t³: smoothstep(0, 10, 5) gives t = 0.5 and a result of 0.5.
                    if (a.size() != 3) throw new EvalException("smoothstep() expects 3 arguments, got " + a.size(), expression, -1);
                    double x = clamp01((a.get(2) - a.get(0)) / (a.get(1) - a.get(0)));
                    yield x * x * (3 - 2 * x);
                }
                case "map" -> {
                    // map(value, inMin, inMax, outMin, outMax) rescales linearly without clamping:
                    // map(5, 0, 10, 0, 100) is 50 and map(15, 0, 10, 0, 100) is 150.
                    if (a.size() != 5) throw new EvalException("map() expects 5 arguments, got " + a.size(), expression, -1);
                    double t = (a.get(0) - a.get(1)) / (a.get(2) - a.get(1));
                    yield a.get(3) + t * (a.get(4) - a.get(3));
                }
                // Logarithms
                case "log" -> {
                    // log(x, base) uses the change-of-base rule, so log(8, 2) is about 3; ln takes
                    // one value and uses base e.
                    if (a.size() != 2) throw new EvalException("log() expects 2 arguments, got " + a.size(), expression, -1);
                    yield Math.log(a.get(0)) / Math.log(a.get(1));
                }
                case "ln" -> Math.log(one(a));
                // Random
                case "rand" -> {
                    // Two arguments give a uniform value in [min, max). A third argument seeds a
                    // new Random with its truncated long value, so the same seed gives the same
                    // number on every call.
                    if (a.size() == 2) {
                        yield a.get(0) + Math.random() * (a.get(1) - a.get(0));
                    } else if (a.size() == 3) {
                        Random r = new Random(a.get(2).longValue());
                        yield a.get(0) + r.nextDouble() * (a.get(1) - a.get(0));
                    } else {
                        throw new EvalException("rand() expects 2 or 3 arguments, got " + a.size(), expression, -1);
                    }
                }
                // Vectors
                case "dot" -> {
                    // Takes two 3D vectors laid out as x1, y1, z1, x2, y2, z2: dot(1, 0, 0, 0, 1,
                    // 0) is 0.
                    if (a.size() != 6) throw new EvalException("dot() expects 6 arguments, got " + a.size(), expression, -1);
                    yield a.get(0) * a.get(3) + a.get(1) * a.get(4) + a.get(2) * a.get(5);
                }
                case "euler_dot" -> {
                    // Takes pitch and yaw in degrees for two looks and builds unit direction
                    // vectors, so the result is the cosine of the angle between them: 1 for the
                    // same direction, -1 for opposite ones.
                    if (a.size() != 4) throw new EvalException("euler_dot() expects 4 arguments, got " + a.size(), expression, -1);
                    double pitch1 = Math.toRadians(a.get(0));
                    double yaw1 = Math.toRadians(a.get(1));
                    double pitch2 = Math.toRadians(a.get(2));
                    double yaw2 = Math.toRadians(a.get(3));
                    // Convert Euler angles to direction vectors (Minecraft convention)
                    // Pitch: rotation around X-axis, Yaw: rotation around Y-axis
                    double x1 = -Math.sin(yaw1) * Math.cos(pitch1);
                    double y1 = -Math.sin(pitch1);
                    double z1 = Math.cos(yaw1) * Math.cos(pitch1);
                    double x2 = -Math.sin(yaw2) * Math.cos(pitch2);
                    double y2 = -Math.sin(pitch2);
                    double z2 = Math.cos(yaw2) * Math.cos(pitch2);
                    // For euler_dot(0, 0, 0, 90) the vectors are (0, 0, 1) and (-1, 0, about 0),
                    // giving about 0.
                    yield x1 * x2 + y1 * y2 + z1 * z2;
                }
                // Because name is lowercased, a call typed with capitals is not found by indexOf,
                // and the position is -1.
                default -> throw new EvalException("Unknown function: '" + name + "'", expression, expression.indexOf(name));
            };
        }

        private double one(List<Double> a) throws EvalException {
            // Enforces exactly one value after flattening, so abs(@a?x) with two matching players
            // fails with Expected 1 argument, got 2.
            if (a.size() != 1) throw new EvalException("Expected 1 argument, got " + a.size(), expression, -1);
            return a.getFirst();
        }

        private double clamp01(double v) {
            // Limits the normalised smoothstep input to the range 0 to 1.
            return Math.max(0, Math.min(1, v));
        }
    }
}
