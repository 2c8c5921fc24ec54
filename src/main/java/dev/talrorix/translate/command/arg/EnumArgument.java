/*
 * Validates and suggests one Bedrock enum value. Hard enums hold a fixed list and reject any token
 * whose lower-cased form is not in their accepted set. Soft enums accept any token and read their
 * suggestion list from a supplier on every call, so that list can change between calls. Hidden
 * values of a hard enum pass parsing but are filtered out of suggestions, and literal() exposes a
 * hard enum that has one plain value. The client sees a single score-holder argument in its place.
 */
package dev.talrorix.translate.command.arg;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.commands.arguments.ScoreHolderArgument;

/** A Bedrock enum argument, in hard and soft flavours. */
public final class EnumArgument implements BedrockArgument<String> {

    private final String enumName;
    private final Supplier<? extends Collection<String>> values;
    /**
     * Lower-cased values used for case-insensitive matching in parse; empty for soft enums, which
     * never consult it.
     */
    private final Set<String> accepted;
    /**
     * Compared against values as given, not lower-cased, when filtering suggestions.
     */
    private final Set<String> hidden;
    private final boolean soft;

    private EnumArgument(String enumName, Supplier<? extends Collection<String>> values, Set<String> accepted,
                         Set<String> hidden, boolean soft) {
        this.enumName = enumName;
        this.values = values;
        this.accepted = accepted;
        this.hidden = hidden;
        this.soft = soft;
    }

    /** A closed set of {@code values}; the ones {@code hidden} stay parseable but unadvertised. */
    public static EnumArgument hard(String enumName, List<String> values, Set<String> hidden) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so "FOO" and "foo"
        // both match a value "Foo".
        Set<String> accepted = new HashSet<>();
        for (String value : values) {
            accepted.add(value.toLowerCase(Locale.ROOT));
        }
        List<String> copy = List.copyOf(values);
        return new EnumArgument(enumName, () -> copy, Set.copyOf(accepted), Set.copyOf(hidden), false);
    }

    /** A soft enum accepts any value but suggests the supplied {@code values}. */
    public static EnumArgument soft(String enumName, Supplier<? extends Collection<String>> values) {
        return new EnumArgument(enumName, values, Set.of(), Set.of(), true);
    }

    public String enumName() {
        return enumName;
    }

    public boolean isSoft() {
        return soft;
    }

    /** The sole value of a hard enum with exactly one plain value, otherwise null. */
    public String literal() {
        if (soft) {
            return null;
        }
        // For a hard enum the supplier returns the fixed copy, so the size check sees exactly the
        // list given to hard().
        Collection<String> current = values.get();
        if (current.size() != 1) {
            return null;
        }
        String value = current.iterator().next();
        // Rejects empty values and any containing a space or double quote: ["north"] yields
        // "north", while ["two words"] yields null.
        return !value.isEmpty() && value.indexOf(' ') < 0 && value.indexOf('"') < 0 ? value : null;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value = Tokens.readQuotedOrToken(reader);
        Tokens.requireToken(reader, value, start);
        // Only the comparison ignores case; the value is returned as typed.
        if (!soft && !accepted.contains(value.toLowerCase(Locale.ROOT))) {
            throw Tokens.invalid(reader, start, value);
        }
        return value;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Skips the filtering stream when nothing is hidden; soft enums always take this path.
        if (hidden.isEmpty()) {
            return Tokens.suggest(values.get(), builder);
        }
        return Tokens.suggest(values.get().stream().filter(value -> !hidden.contains(value)).toList(), builder);
    }

    @Override
    public Collection<String> getExamples() {
        // Reads the supplier again, so a soft enum's examples follow its current values.
        return values.get().stream().limit(3).toList();
    }

    @Override
    public ArgumentType<?> wireType() {
        return ScoreHolderArgument.scoreHolder();
    }
}
