/*
 * Evaluates a block-state condition against a block's property map by recursive descent. matches
 * builds a parser over the text, and or() calls and(), which calls comparison(), unary() and
 * primary() in falling order of precedence, all advancing the shared pos cursor. Values are Double
 * or String, and comparisons and logic yield 1.0 or 0.0; truthy turns the final value into the
 * answer. A parse failure, leftover text, unknown identifier or stack overflow ends in false, and
 * each parser instance serves one call.
 */
package dev.talrorix.translate.world.block;

import java.util.Locale;

import org.cloudburstmc.nbt.NbtMap;

/**
 * The arithmetic MoLang a block-state condition uses: {@code q.block_state('name')} (also
 * {@code query.block_state}, {@code q.block_property} and {@code query.block_property}) compared against
 * numbers or quoted strings, combined with {@code ==}, {@code !=}, {@code <}, {@code <=}, {@code >},
 * {@code >=}, {@code !}, unary {@code -}, {@code &&}, {@code ||}, and parentheses. Any query or identifier
 * outside that set makes the condition undecidable, so the result is {@code false}.
 */
final class BlockStateCondition {

    /** Longer conditions are rejected. */
    static final int MAX_LENGTH = 1024;

    private final String src;
    /** The block's property map that queries read. */
    private final NbtMap states;
    /**
     * Index of the next unread character; the parsing methods only move it forward.
     */
    private int pos;

    private BlockStateCondition(String src, NbtMap states) {
        this.src = src;
        this.states = states;
    }

    /** True when the condition is absent, or when it parses and holds. */
    static boolean matches(String condition, NbtMap states) {
        if (condition == null || condition.isBlank()) return true;
        if (condition.length() > MAX_LENGTH) return false;
        try {
            BlockStateCondition parser = new BlockStateCondition(condition, states);
            Object value = parser.or();
            parser.skipSpace();
            // The whole input must be consumed, so "q.block_state('a') == 1 )" is false because
            // the trailing ')' is left over.
            return parser.pos >= parser.src.length() && truthy(value);
        } catch (RuntimeException | StackOverflowError e) {
            return false;
        }
    }

    private Object or() {
        Object left = and();
        while (consume("||")) {
            // the right operand is always parsed, even when the left already decides the result
            Object right = and();
            left = truthy(left) || truthy(right) ? 1.0 : 0.0;
        }
        return left;
    }

    private Object and() {
        Object left = comparison();
        while (consume("&&")) {
            Object right = comparison();
            left = truthy(left) && truthy(right) ? 1.0 : 0.0;
        }
        return left;
    }

    private Object comparison() {
        Object left = unary();
        while (true) {
            // Comparisons chain left to right: "1 < 2 == 1" becomes 1.0 == 1 and so 1.0.
            if (consume("==")) left = equal(left, unary()) ? 1.0 : 0.0;
            else if (consume("!=")) left = equal(left, unary()) ? 0.0 : 1.0;
            else if (consume("<=")) left = number(left) <= number(unary()) ? 1.0 : 0.0;
            else if (consume(">=")) left = number(left) >= number(unary()) ? 1.0 : 0.0;
            else if (consume("<")) left = number(left) < number(unary()) ? 1.0 : 0.0;
            else if (consume(">")) left = number(left) > number(unary()) ? 1.0 : 0.0;
            else return left;
        }
    }

    private Object unary() {
        if (consume("!")) return truthy(unary()) ? 0.0 : 1.0;
        // Unary minus goes through number, so a non-numeric string negates to -0.0.
        if (consume("-")) return -number(unary());
        return primary();
    }

    private Object primary() {
        skipSpace();
        if (consume("(")) {
            Object value = or();
            expect(")");
            return value;
        }
        char c = src.charAt(pos);
        if (c == '\'' || c == '"') return string();
        // Digits and dots are taken greedily, so "1.2.3" fails in parseDouble and the whole
        // condition is false.
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < src.length()
                    && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
            return Double.parseDouble(src.substring(start, pos));
        }
        int start = pos;
        // Dots count as identifier characters so "q.block_state" is read as one token, and
        // lowercasing lets "Q.Block_State" match.
        while (pos < src.length()
                && (Character.isLetterOrDigit(src.charAt(pos))
                        || src.charAt(pos) == '_'
                        || src.charAt(pos) == '.')) pos++;
        String ident = src.substring(start, pos).toLowerCase(Locale.ROOT);
        return switch (ident) {
            case "true" -> 1.0;
            case "false" -> 0.0;
            case "q.block_state", "query.block_state", "q.block_property", "query.block_property" -> {
                expect("(");
                String name = string();
                expect(")");
                Object value = states.get(name);
                // A property missing under both the plain and the namespaced name reads as 0.0, so
                // "q.block_state('x') == 0" holds for an absent x.
                if (value == null) value = states.get(StateStrings.namespaced(name));
                if (value instanceof Number n) yield n.doubleValue();
                if (value instanceof Boolean b) yield b ? 1.0 : 0.0;
                // Any other value is kept as text and compared by its string form.
                yield value == null ? 0.0 : value.toString();
            }
            default -> throw new IllegalArgumentException("unsupported molang: " + ident);
        };
    }

    private String string() {
        skipSpace();
        // The opening quote character also ends the string, and there are no escapes.
        char quote = src.charAt(pos++);
        int end = src.indexOf(quote, pos);
        String value = src.substring(pos, end);
        pos = end + 1;
        return value;
    }

    private boolean consume(String token) {
        skipSpace();
        if (!src.startsWith(token, pos)) return false;
        // a bare '!' that is really '!=' is not the negation
        if (token.equals("!") && src.startsWith("!=", pos)) return false;
        // Keeps '<' and '>' from consuming the first character of '<=' or '>='.
        if ((token.equals("<") || token.equals(">")) && src.startsWith("=", pos + 1)) return false;
        pos += token.length();
        return true;
    }

    private void expect(String token) {
        if (!consume(token)) throw new IllegalArgumentException("expected " + token);
    }

    private void skipSpace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private static boolean equal(Object a, Object b) {
        // Only two Doubles compare numerically; 1.0 against the string "1" compares "1.0" with "1"
        // and is unequal.
        if (a instanceof Double x && b instanceof Double y) return x.doubleValue() == y.doubleValue();
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static double number(Object value) {
        if (value instanceof Double d) return d;
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            // Non-numeric text counts as 0.0 in ordering comparisons.
            return 0.0;
        }
    }

    private static boolean truthy(Object value) {
        if (value instanceof Double d) return d != 0.0;
        // Any non-empty string is truthy, including the text "false".
        return value != null && !String.valueOf(value).isEmpty();
    }
}
