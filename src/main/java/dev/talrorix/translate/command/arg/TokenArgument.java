/*
 * Parses one Bedrock token and checks it against a predicate chosen by a static factory. The
 * predicate may require a word from a fixed list, an integer or *, a number with an optional ~
 * prefix, an integer with a suffix, an integer range, or anything at all. Each factory also fixes
 * what is suggested, which client-side argument type stands in for it, and whether a quoted string
 * is read. parse reads the token, rejects it as empty or invalid with the error placed at its
 * start, and returns it unchanged. Suggestions are computed from the builder and passed to
 * Tokens.suggest.
 */
package dev.talrorix.translate.command.arg;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.commands.arguments.AngleArgument;
import net.minecraft.commands.arguments.OperationArgument;
import net.minecraft.commands.arguments.RangeArgument;
import net.minecraft.commands.arguments.ScoreHolderArgument;

/** A single space-delimited Bedrock token, some constrained against a fixed vocabulary. */
public final class TokenArgument implements BedrockArgument<String> {

    /**
     * Matched exactly and case-sensitively by the contains test in oneOf.
     */
    private static final List<String> OPERATORS = List.of("=", "+=", "-=", "*=", "/=", "%=", "<", ">", "><");
    private static final List<String> COMPARE_OPERATORS = List.of("<", "<=", "=", ">=", ">");
    private static final List<String> EQUIPMENT_SLOTS = List.of("slot.armor", "slot.armor.body",
            "slot.armor.chest", "slot.armor.feet", "slot.armor.head", "slot.armor.legs", "slot.chest",
            "slot.enderchest", "slot.equippable", "slot.hotbar", "slot.inventory", "slot.saddle",
            "slot.weapon.mainhand", "slot.weapon.offhand");
    private static final Pattern INTEGER =
            Pattern.compile("[+-]?\\d+");
    /**
     * Matches "~", "~5", "~-2.5", ".5" and "3.", and also the empty string, which relativeValue
     * rejects separately.
     */
    private static final Pattern RELATIVE_VALUE =
            Pattern.compile("~?([+-]?(\\d+\\.?\\d*|\\.\\d+))?");
    /**
     * An optional leading ! and then either one integer or a .. range with either end optional,
     * such as "5", "1..", "..3" or "!2..4"; intRange excludes the bare ".." forms.
     */
    private static final Pattern INT_RANGE =
            Pattern.compile("!?(([+-]?\\d+)?\\.\\.([+-]?\\d+)?|[+-]?\\d+)");

    private final Predicate<String> valid;
    private final Function<SuggestionsBuilder, Collection<String>> suggestions;
    private final ArgumentType<?> wire;
    /**
     * When true, parse uses readQuotedOrToken, so a multi-word value in quotes is allowed.
     */
    private final boolean quoted;
    private final Collection<String> examples;

    private TokenArgument(Predicate<String> valid,
                          Function<SuggestionsBuilder, Collection<String>> suggestions,
                          ArgumentType<?> wire, boolean quoted, Collection<String> examples) {
        this.valid = valid;
        this.suggestions = suggestions;
        this.wire = wire;
        this.quoted = quoted;
        this.examples = examples;
    }

    private static TokenArgument oneOf(List<String> values, ArgumentType<?> wire) {
        // Suggestions ignore the builder and always return the full list. Examples are the first
        // three entries, or all of them for a shorter list.
        return new TokenArgument(values::contains, builder -> values, wire, false,
                values.subList(0, Math.min(3, values.size())));
    }

    public static TokenArgument operator() {
        return oneOf(OPERATORS, OperationArgument.operation());
    }

    public static TokenArgument compareOperator() {
        return oneOf(COMPARE_OPERATORS, ScoreHolderArgument.scoreHolder());
    }

    public static TokenArgument equipmentSlot() {
        return oneOf(EQUIPMENT_SLOTS, StringArgumentType.word());
    }

    /** An integer or the {@code *} wildcard. */
    public static TokenArgument wildcardInt() {
        // * is suggested only before anything is typed, and integers must fit in an int, so
        // "2147483648" is rejected.
        return new TokenArgument(token -> token.equals("*") || isInt(token),
                builder -> builder.getRemaining().isEmpty() ? List.of("*") : List.of(),
                ScoreHolderArgument.scoreHolder(), false, List.of("*", "0", "-5"));
    }

    /** A number, optionally prefixed with {@code ~}, or a bare {@code ~}. */
    public static TokenArgument relativeValue() {
        // The empty check is needed because the pattern on its own matches an empty token.
        return new TokenArgument(token -> !token.isEmpty() && RELATIVE_VALUE.matcher(token).matches(),
                builder -> builder.getRemaining().isEmpty() ? List.of("~") : List.of(),
                AngleArgument.angle(), false, List.of("~", "~-90", "45"));
    }

    /** An integer token with a required postfix, suggested once the integer is typed. */
    public static TokenArgument postfix(String postfix) {
        String lower = postfix.toLowerCase(Locale.ROOT);
        // The suffix is matched case-insensitively and the rest must be an int, so with postfix
        // "L" both "10l" and "10L" pass, while "L" alone fails because its empty remainder is not
        // an integer. Typing "10" suggests "10L".
        return new TokenArgument(token -> token.toLowerCase(Locale.ROOT).endsWith(lower)
                        && isInt(token.substring(0, token.length() - postfix.length())),
                builder -> isInt(builder.getRemaining()) ? List.of(builder.getRemaining() + postfix) : List.of(),
                ScoreHolderArgument.scoreHolder(), false, List.of("10" + postfix));
    }

    public static TokenArgument intRange() {
        return new TokenArgument(token -> INT_RANGE.matcher(token).matches()
                        && !token.equals("..") && !token.equals("!.."),
                builder -> List.of(), ScoreHolderArgument.scoreHolder(), false, List.of("5", "1..5", "!..3"));
    }

    public static TokenArgument id() {
        return new TokenArgument(token -> true, builder -> List.of(), StringArgumentType.string(), true,
                List.of("word", "\"two words\""));
    }

    public static TokenArgument anyToken() {
        return new TokenArgument(token -> true, builder -> List.of(), ScoreHolderArgument.scoreHolder(),
                true, List.of("noon"));
    }

    /**
     * The pattern limits input to an optional sign and ASCII digits; parseInt then enforces the
     * int range.
     */
    private static boolean isInt(String s) {
        if (!INTEGER.matcher(s).matches()) return false;
        // Rejects values outside the int range.
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = quoted ? Tokens.readQuotedOrToken(reader) : Tokens.readToken(reader);
        // An empty value reaches requireToken only when quoted is false or the reader did not move
        // past start.
        if (token.isEmpty() && (!quoted || reader.getCursor() <= start)) {
            Tokens.requireToken(reader, token, start);
        }
        // Validation runs on the value as returned by the reader; the id and anyToken predicates
        // accept everything.
        if (!valid.test(token)) {
            throw Tokens.invalid(reader, start, token);
        }
        return token;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // The factory's function picks candidates from the builder's current input, and
        // Tokens.suggest then applies them to the builder.
        return Tokens.suggest(suggestions.apply(builder), builder);
    }

    @Override
    public Collection<String> getExamples() {
        return examples;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArgumentType<?> wireType() {
        return wire;
    }
}
