/*
 * Takes everything left on the command line as one string and offers a fixed list of subcommand
 * names for whichever word is currently being typed. Parsing never fails. Suggestions find the
 * last space in the partial input and restart the builder at that word, so completing a later word
 * replaces only that word. The client sees a greedy string in its place.
 */
package dev.talrorix.translate.command.arg;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Space-chained Bedrock subcommand names, read as the rest of the input. */
public final class ChainedArgument implements BedrockArgument<String> {

    /**
     * Held as an immutable copy, so later changes to the caller's collection don't alter
     * suggestions or examples.
     */
    private final List<String> subcommands;

    public ChainedArgument(Collection<String> subcommands) {
        this.subcommands = List.copyOf(subcommands);
    }

    @Override
    public String parse(StringReader reader) {
        // The whole remaining input is the argument.
        String rest = reader.getRemaining();
        // Moving the cursor to the end marks the whole input as consumed, so nothing can be parsed
        // after this argument.
        reader.setCursor(reader.getTotalLength());
        return rest;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        int lastSpace = typed.lastIndexOf(' ');
        // For input "give rep" the last space is at index 4, so suggestions start at builder start
        // + 5 and are matched against "rep". With no space, the original builder is used.
        SuggestionsBuilder word = lastSpace < 0 ? builder : builder.createOffset(builder.getStart() + lastSpace + 1);
        String current = typed.substring(lastSpace + 1);
        for (String name : subcommands) {
            // Only names that Tokens.matches accepts for the current word are offered.
            if (Tokens.matches(current, name)) {
                word.suggest(name);
            }
        }
        return word.buildFuture();
    }

    @Override
    public Collection<String> getExamples() {
        return subcommands.stream().limit(3).toList();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArgumentType<?> wireType() {
        return StringArgumentType.greedyString();
    }
}
