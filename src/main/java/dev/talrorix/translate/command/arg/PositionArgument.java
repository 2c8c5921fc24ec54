/*
 * Validates a Bedrock coordinate triple and returns the matched input text unchanged. parse walks
 * three axes, each optionally prefixed with ~ or ^ and followed by a number, which is required
 * only for absolute parts. It tracks whether local ^ parts and any other kind were seen, so the
 * two can't be combined. On every failure the cursor is reset to the argument start before the
 * error is raised. The client receives a block or vector position type, chosen by the constructor
 * flag, and clientSuggests returns true.
 */
package dev.talrorix.translate.command.arg;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;

/** A Bedrock coordinate triple of absolute, {@code ~} relative, and {@code ^} local parts. */
public final class PositionArgument implements BedrockArgument<String> {

    /**
     * Raised with the cursor at the argument start when a separator is missing or fewer than three
     * parts are present.
     */
    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected three coordinates"));
    private static final SimpleCommandExceptionType MIXED =
            new SimpleCommandExceptionType(new LiteralMessage("Cannot mix ^ with other coordinates"));
    private static final Collection<String> EXAMPLES = List.of("0 64 0", "~ ~1 ~", "^ ^ ^5");

    private final boolean block;

    public PositionArgument(boolean block) {
        this.block = block;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean local = false;
        boolean other = false;
        // Lets the next part follow with no space only when this part began with ~ or ^, so "1~2~"
        // fails at the second axis because '1' is absolute.
        boolean previousRelative = false;
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                // Coordinates are separated by a space, or, after a relative coordinate, directly
                // by the next ~ or ^ (as in "~5~~7").
                if (reader.canRead() && reader.peek() == ' ') {
                    reader.skip();
                } else if (!previousRelative || !reader.canRead() || !isRelative(reader.peek())) {
                    reader.setCursor(start);
                    throw INCOMPLETE.createWithContext(reader);
                }
            }
            // Catches a double space such as "1  64 0", and also end of input right after a
            // separator, as in "1 64 ".
            if (!reader.canRead() || reader.peek() == ' ') {
                reader.setCursor(start);
                throw INCOMPLETE.createWithContext(reader);
            }
            char c = reader.peek();
            previousRelative = isRelative(c);
            if (c == '^') {
                local = true;
                reader.skip();
                // After ^ or ~ the number is optional, so a bare ^ or ~ is accepted.
                readNumber(reader, false);
            } else if (c == '~') {
                other = true;
                reader.skip();
                readNumber(reader, false);
            } else {
                other = true;
                readNumber(reader, true);
            }
            // Checked after every part, so "^ ^ 5" fails on its third part, with the error
            // pointing at the argument start.
            if (local && other) {
                reader.setCursor(start);
                throw MIXED.createWithContext(reader);
            }
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isRelative(char c) {
        return c == '~' || c == '^';
    }

    private static void readNumber(StringReader reader, boolean required) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Consumes digits, '.', '-' and '+' in any order and leaves validity to
        // Double.parseDouble, so "1-2" is consumed and then rejected.
        while (reader.canRead() && isNumberChar(reader.peek())) {
            reader.skip();
        }
        String number = reader.getString().substring(start, reader.getCursor());
        if (number.isEmpty()) {
            if (required) {
                // An absolute part with no number, such as "x", fails here.
                throw Tokens.EXPECTED.createWithContext(reader);
            }
            return;
        }
        try {
            Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw Tokens.invalid(reader, start, number);
        }
    }

    private static boolean isNumberChar(char c) {
        return (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+';
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Full relative and local triples are offered only before anything is typed.
        if (builder.getRemaining().isEmpty()) {
            builder.suggest("~ ~ ~");
            builder.suggest("^ ^ ^");
        }
        return builder.buildFuture();
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArgumentType<?> wireType() {
        return block ? BlockPosArgument.blockPos() : Vec3Argument.vec3();
    }

    @Override
    public boolean clientSuggests() {
        return true;
    }
}
