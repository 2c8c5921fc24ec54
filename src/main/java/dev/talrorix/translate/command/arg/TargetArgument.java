/*
 * Reads a Bedrock target and returns the exact text consumed: an @ selector with optional
 * bracketed options, a quoted name, a * wildcard when enabled, or a plain name token. Selector
 * types are checked against a fixed set, but bracket contents are only balanced, not interpreted.
 * Inside a selector's brackets, suggestions offer option keys. Otherwise they offer selectors that
 * match the typed prefix, plus * on empty input, and, unless the input starts with @, stripped
 * player names from the session's PlayerRegistry. The client sees a multi-entry score-holder type
 * in its place.
 */
package dev.talrorix.translate.command.arg;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockFormatting;
import dev.talrorix.translate.player.PlayerRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.arguments.ScoreHolderArgument;

/** Bedrock entity and player targets, named-player suggestions included. */
public final class TargetArgument implements BedrockArgument<String> {

    /**
     * Accepted letters after @, compared lower-cased; SUGGESTED advertises only some of them.
     */
    private static final Set<String> SELECTORS = Set.of("a", "e", "p", "r", "s", "n", "initiator", "c", "v");
    private static final List<String> SUGGESTED = List.of("@a", "@e", "@n", "@p", "@r", "@s", "@initiator");
    /**
     * Keys offered inside a selector's brackets; each suggestion gets '=' appended.
     */
    private static final List<String> OPTIONS = List.of("c", "dx", "dy", "dz", "family", "has_property",
            "hasitem", "haspermission", "l", "lm", "m", "name", "r", "rm", "rx", "rxm", "ry", "rym", "scores",
            "tag", "type", "x", "y", "z");
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR = new DynamicCommandExceptionType(
            type -> new LiteralMessage("Unknown selector type @" + type));
    private static final Collection<String> EXAMPLES = List.of("Steve", "@a", "@e[type=cow,r=10]");

    /**
     * Enables the bare * target in parse and its suggestion on empty input.
     */
    private final boolean wildcard;

    public TargetArgument(boolean wildcard) {
        this.wildcard = wildcard;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Empty input or a leading space is rejected first, so every branch below starts on a real
        // character.
        if (!reader.canRead() || reader.peek() == ' ') {
            throw Tokens.EXPECTED.createWithContext(reader);
        }
        char first = reader.peek();
        if (first == '@') {
            reader.skip();
            int typeStart = reader.getCursor();
            // Only letters form the type, so in "@e[" the type is "e", while "@" alone gives an
            // empty type, which is not in SELECTORS.
            while (reader.canRead() && Character.isLetter(reader.peek())) {
                reader.skip();
            }
            String type = reader.getString().substring(typeStart, reader.getCursor()).toLowerCase(Locale.ROOT);
            if (!SELECTORS.contains(type)) {
                reader.setCursor(start);
                // The cursor is rewound so the error points at the @.
                throw UNKNOWN_SELECTOR.createWithContext(reader, type);
            }
            if (reader.canRead() && reader.peek() == '[') {
                // The brackets are consumed as a balanced block only; option names and values
                // aren't checked here.
                Tokens.readBalanced(reader, '[', ']');
            }
        } else if (first == '"') {
            // The quotes are consumed here, and the substring below keeps them in the returned
            // text.
            reader.readQuotedString();
        } else if (wildcard && first == '*') {
            reader.skip();
        } else {
            Tokens.readToken(reader);
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        int bracket = typed.indexOf('[');
        // Any '[' after a leading @ means the cursor is inside or past the option list.
        if (typed.startsWith("@") && bracket >= 0) {
            return suggestOption(builder, typed, bracket);
        }
        for (String selector : SUGGESTED) {
            // Typed text is lower-cased before the prefix test, so "@A" still offers "@a", while a
            // name prefix such as "St" matches no selector.
            if (selector.startsWith(typed.toLowerCase(Locale.ROOT))) {
                builder.suggest(selector);
            }
        }
        if (wildcard && typed.isEmpty()) {
            builder.suggest("*");
        }
        // Selector input gets no player names.
        if (typed.startsWith("@")) {
            return builder.buildFuture();
        }
        List<String> names = new ArrayList<>();
        // Player names are offered only when the command source is a session; any other source
        // gets just the selector suggestions.
        if (context.getSource() instanceof TalrorixSession session) {
            for (PlayerRegistry.Entry entry : session.state(PlayerRegistry.class).all()) {
                // Formatting is stripped from each name, and null or empty results are skipped.
                String name = BedrockFormatting.strip(entry.name);
                if (name != null && !name.isEmpty()) names.add(name);
            }
        }
        return Tokens.suggest(names, builder);
    }

    private static CompletableFuture<Suggestions> suggestOption(SuggestionsBuilder builder, String typed, int bracket) {
        // The segment being typed is the one after the last comma at top level of the brackets.
        int depth = 0;
        boolean quoted = false;
        int segment = bracket + 1;
        for (int i = bracket + 1; i < typed.length(); i++) {
            char c = typed.charAt(i);
            if (quoted) {
                if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == ']') {
                if (depth == 0) return builder.buildFuture(); // selector complete; nothing follows
                depth--;
            } else if (c == ',' && depth == 0) {
                // For "@e[type=cow, r" the segment starts after the comma, so current is " r".
                segment = i + 1;
            }
        }
        String current = typed.substring(segment);
        // No keys are suggested inside quotes, inside nested braces or brackets, or once the
        // segment already holds an '='.
        if (quoted || depth > 0 || current.indexOf('=') >= 0) {
            return builder.buildFuture();
        }
        SuggestionsBuilder option = builder.createOffset(builder.getStart() + segment);
        String key = current.stripLeading();
        for (String name : OPTIONS) {
            if (name.startsWith(key.toLowerCase(Locale.ROOT))) {
                // Leading spaces typed after the comma are kept in front of the key, so " r"
                // yields " r=", " rm=", " rx=", " rxm=", " ry=" and " rym=".
                option.suggest(current.substring(0, current.length() - key.length()) + name + "=");
            }
        }
        return option.buildFuture();
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArgumentType<?> wireType() {
        return ScoreHolderArgument.scoreHolders();
    }
}
