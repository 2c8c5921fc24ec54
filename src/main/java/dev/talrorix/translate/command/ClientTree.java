package dev.talrorix.translate.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.talrorix.translate.command.arg.BedrockArgument;
import dev.talrorix.translate.command.arg.EnumArgument;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.synchronization.SuggestionProviders;
import net.minecraft.network.chat.Component;

/**
 * Builds a client-side copy of a command tree: top-level literals get their descriptions as suggestion
 * tooltips, and arguments get client-safe types and suggestion providers.
 */
public final class ClientTree {

    /** Placeholder handler that only marks a node as executable. */
    private static final Command<SharedSuggestionProvider> EXECUTABLE = ctx -> 0;

    /**
     * Offers no suggestions at all, for arguments that neither ask the server nor suggest on the
     * client.
     */
    private static final SuggestionProvider<SharedSuggestionProvider> NONE =
            (ctx, builder) -> builder.buildFuture();

    private ClientTree() {}

    /**
     * Copies {@code local} into a client tree. A top-level command whose lower-cased name has a non-empty
     * entry in {@code descriptions} is built as a {@link DescribedLiteral}.
     */
    public static RootCommandNode<SharedSuggestionProvider> build(
            final RootCommandNode<?> local, final Map<String, Component> descriptions) {
        // Keyed by node identity. Brigadier nodes compare structurally, so equal but distinct
        // nodes must not share a tooltip.
        final Map<CommandNode<?>, Component> tooltips = new IdentityHashMap<>();
        for (final var child : local.getChildren()) {
            // The name is lower-cased with Locale.ROOT, so keys in descriptions must be lower case
            // to match.
            final var desc = descriptions.get(child.getName().toLowerCase(Locale.ROOT));
            // An empty description is treated as none, and the command becomes a plain literal.
            if (desc != null && !desc.getString().isEmpty()) tooltips.put(child, desc);
        }

        return TreeMirror.copy(local, new TreeMirror.Factory<>() {
            @Override
            public CommandNode<SharedSuggestionProvider> literal(final String name,
                    final boolean executable, final CommandNode<SharedSuggestionProvider> redirect,
                    final CommandNode<?> source) {
                // Only top-level children were put in the map, so nested literals always get null
                // here.
                final var tip = tooltips.get(source);
                final Command<SharedSuggestionProvider> command = executable ? EXECUTABLE : null;
                if (tip != null) return new DescribedLiteral<>(name, command, redirect, tip);
                return new LiteralCommandNode<>(name, command, s -> true, redirect, null, false);
            }

            @Override
            public CommandNode<SharedSuggestionProvider> argument(final ArgumentCommandNode<?, ?> source,
                    final boolean executable, final CommandNode<SharedSuggestionProvider> redirect,
                    final boolean askServer) {
                // The client type may differ from the source, but suggestions are still chosen
                // from the original type.
                final ArgumentType<?> type = clientType(source.getType());
                return new ArgumentCommandNode<>(source.getName(), type,
                        executable ? EXECUTABLE : null, s -> true, redirect, null, false,
                        suggestions(source.getType(), askServer));
            }
        });
    }

    /**
     * Replaces a soft enum argument with a soft enum of the same name and no values; every other type
     * is kept as it is.
     */
    static ArgumentType<?> clientType(final ArgumentType<?> type) {
        // A soft enum's values are not carried to the client. The List::of supplier always yields
        // an empty list.
        if (type instanceof EnumArgument e && e.isSoft())
            return EnumArgument.soft(e.enumName(), List::of);
        return type;
    }

    /**
     * The provider an argument offers: the server is asked when {@code askServer} is set, a Bedrock argument
     * that suggests on the client uses its wire type, and anything else suggests nothing.
     */
    private static SuggestionProvider<SharedSuggestionProvider> suggestions(
            final ArgumentType<?> type, final boolean askServer) {
        // Asking the server takes precedence over any client-side suggestions.
        if (askServer) return SuggestionProviders.ASK_SERVER;
        if (type instanceof BedrockArgument<?> bedrock && bedrock.clientSuggests()) {
            final ArgumentType<?> wire = bedrock.wireType();
            // Suggestions come from the wire type, not from the Bedrock argument itself.
            return wire::listSuggestions;
        }
        return NONE;
    }

    /** A literal that suggests itself with its description as the tooltip. */
    static final class DescribedLiteral<S> extends LiteralCommandNode<S> {

        private final Message tooltip;

        DescribedLiteral(final String literal, final Command<S> command,
                final CommandNode<S> redirect, final Message tooltip) {
            super(literal, command, s -> true, redirect, null, false);
            this.tooltip = tooltip;
        }

        Message tooltip() {
            return tooltip;
        }

        @Override
        public CompletableFuture<Suggestions> listSuggestions(final CommandContext<S> context,
                final SuggestionsBuilder builder) {
            // The prefix match ignores case, but the suggestion keeps the literal's own casing.
            if (getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()))
                return builder.suggest(getLiteral(), tooltip).buildFuture();
            // When the typed prefix does not fit, nothing is suggested and no tooltip appears.
            return Suggestions.empty();
        }
    }
}
