// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class Commands {
    private Commands() {
    }

    /** The error a parse ended with, or null when the whole input parsed. */
    public static <S> CommandSyntaxException getParseException(ParseResults<S> parse) {
        if (!parse.getReader().canRead()) return null;
        if (parse.getExceptions().size() == 1) return parse.getExceptions().values().iterator().next();
        BuiltInExceptions exceptions = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        return (parse.getContext().getRange().isEmpty()
                ? exceptions.dispatcherUnknownCommand()
                : exceptions.dispatcherUnknownArgument()).createWithContext(parse.getReader());
    }
}
