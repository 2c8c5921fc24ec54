/*
 * Reads a bracket-delimited Bedrock argument, either block states in square brackets or JSON text
 * in braces, and returns the exact input span as a string without interpreting it. Parsing records
 * the cursor, lets Tokens.readBalanced consume the delimited region, then slices the reader's
 * string from the start to wherever the cursor stopped. The JSON variant also checks that slice
 * with Gson. The client is given a greedy string type in this argument's place.
 */
package dev.talrorix.translate.command.arg;

import com.google.gson.JsonParser;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Bedrock's block-state bracket and raw JSON arguments, captured as one opaque string. */
public final class BracketedArgument implements BedrockArgument<String> {

    /**
     * Delimiters handed to readBalanced; for JSON a leading '[' is also accepted, regardless of
     * these.
     */
    private final char open;
    private final char close;
    /**
     * When true, the captured span must parse as JSON, and a leading '[' switches to
     * square-bracket balancing.
     */
    private final boolean json;
    private final String example;

    private BracketedArgument(char open, char close, boolean json, String example) {
        this.open = open;
        this.close = close;
        this.json = json;
        this.example = example;
    }

    public static BracketedArgument blockStates() {
        return new BracketedArgument('[', ']', false, "[\"facing_direction\"=1]");
    }

    public static BracketedArgument json() {
        return new BracketedArgument('{', '}', true, "{\"rawtext\":[{\"text\":\"hi\"}]}");
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Kept so that the returned value and any error both point at the beginning of the
        // argument.
        int start = reader.getCursor();
        // JSON may also be a top-level array.
        if (json && reader.canRead() && reader.peek() == '[') {
            Tokens.readBalanced(reader, '[', ']');
        } else {
            Tokens.readBalanced(reader, open, close);
        }
        String value = reader.getString().substring(start, reader.getCursor());
        if (json) {
            try {
                // The parse result is discarded, since only whether Gson accepts the text matters.
                // Any RuntimeException Gson raises becomes a Brigadier syntax error placed at the
                // argument start.
                JsonParser.parseString(value);
            } catch (RuntimeException e) {
                throw Tokens.invalid(reader, start, value);
            }
        }
        return value;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only the opening delimiter is offered, and only before anything is typed; once input
        // begins, no suggestions are made.
        if (builder.getRemaining().isEmpty()) {
            builder.suggest(String.valueOf(open));
        }
        return builder.buildFuture();
    }

    @Override
    public Collection<String> getExamples() {
        return List.of(example);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArgumentType<?> wireType() {
        return StringArgumentType.greedyString();
    }
}
