package dev.talrorix.translate.command.arg;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Shared scanning and matching helpers for hand-written command argument parsers. */
public final class Tokens {

    private Tokens() {}

    static final SimpleCommandExceptionType EXPECTED =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a value"));
    static final DynamicCommandExceptionType INVALID =
            new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid value: " + value));
    static final SimpleCommandExceptionType UNBALANCED =
            new SimpleCommandExceptionType(new LiteralMessage("Unclosed bracket"));

    /** Consume up to the next space or the end of input; returns the consumed text (possibly empty). */
    public static String readToken(com.mojang.brigadier.StringReader reader) {
        // Returns an empty string when the cursor is already on a space or at the end of input.
        // Callers pass the result to requireToken to reject that case.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    public static String readQuotedOrToken(com.mojang.brigadier.StringReader reader)
            throws CommandSyntaxException {
        // Quoted reading starts only when the first character is a double quote. A quote later in
        // the token is kept as plain text.
        if (reader.canRead() && reader.peek() == '"') return reader.readQuotedString();
        return readToken(reader);
    }

    /**
     * Consume a balanced {@code open...close} group from the cursor, honoring double-quoted spans so
     * brackets inside quotes don't count. The reader must be on {@code open} on entry; on return it is
     * left just past the matching {@code close}. Throws on unbalanced or missing brackets.
     */
    public static void readBalanced(com.mojang.brigadier.StringReader reader, char open, char close)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != open) throw EXPECTED.createWithContext(reader);

        // The first character read is always open, so depth becomes 1 at once. Return happens when
        // depth falls back to 0. For example, "[a[b]]" stops just past the sixth character.
        int depth = 0;
        boolean inQuotes = false;
        while (reader.canRead()) {
            char c = reader.read();
            if (inQuotes) {
                // Inside quotes a backslash skips the next character, so an escaped quote does not
                // end the quoted span.
                if (c == '\\' && reader.canRead()) reader.skip();
                else if (c == '"') inQuotes = false;
                continue;
            }
            if (c == '"') inQuotes = true;
            else if (c == open) depth++;
            else if (c == close && --depth == 0) return;
        }
        // Rewinding to start makes the error point at the opening bracket rather than the end of
        // input.
        reader.setCursor(start);
        throw UNBALANCED.createWithContext(reader);
    }

    /**
     * An empty token is an error. The cursor goes back to start so the message marks where the
     * token should have begun.
     */
    static void requireToken(com.mojang.brigadier.StringReader reader, String token, int start)
            throws CommandSyntaxException {
        if (token.isEmpty()) {
            reader.setCursor(start);
            throw EXPECTED.createWithContext(reader);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalid(...). The
     * cursor is left at start.
     */
    static CommandSyntaxException invalid(
            com.mojang.brigadier.StringReader reader, int start, String token) {
        reader.setCursor(start);
        return INVALID.createWithContext(reader, token);
    }

    /**
     * Case-insensitive completion match: the candidate starts with what was typed, or a path segment
     * (after {@code ':'}, {@code '_'} or {@code '.'}) starts with it — so {@code stone_br} still
     * finds {@code minecraft:stone_bricks}.
     */
    public static boolean matches(String typed, String candidate) {
        String t = typed.toLowerCase(Locale.ROOT);
        String c = candidate.toLowerCase(Locale.ROOT);
        if (c.startsWith(t)) return true;
        // The loop stops before the last character because a separator there has nothing after it.
        // For example, typed "br" matches "minecraft:stone_bricks" through the '_'.
        for (int i = 0; i < c.length() - 1; i++) {
            char ch = c.charAt(i);
            if ((ch == ':' || ch == '_' || ch == '.') && c.startsWith(t, i + 1)) return true;
        }
        return false;
    }

    /** Suggest the {@link #matches matching} candidates, quoting any that contain spaces. */
    public static CompletableFuture<Suggestions> suggest(
            Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        // The leading quote is dropped for matching only. The builder still replaces from its
        // start, so a quoted suggestion replaces the typed quote too.
        if (remaining.startsWith("\"")) remaining = remaining.substring(1);

        for (String candidate : candidates) {
            if (matches(remaining, candidate)) builder.suggest(quoteIfNeeded(candidate));
        }
        return builder.buildFuture();
    }

    /** Add one suggestion with a tooltip, filtered with {@link #matches}. */
    static void suggest(SuggestionsBuilder builder, String candidate, Message tooltip) {
        // Unlike the iterable overload, this one neither strips a leading quote nor quotes the
        // candidate.
        if (matches(builder.getRemaining(), candidate)) builder.suggest(candidate, tooltip);
    }

    /** Wraps a value containing a space in double quotes, escaping backslashes and quotes. */
    public static String quoteIfNeeded(String candidate) {
        // Only a space triggers quoting. Backslashes are escaped before quotes so the added
        // escapes are not doubled. For example, a "b" c becomes "a \"b\" c".
        if (candidate.indexOf(' ') < 0) return candidate;
        return "\"" + candidate.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
