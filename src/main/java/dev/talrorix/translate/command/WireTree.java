package dev.talrorix.translate.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.talrorix.translate.command.arg.BedrockArgument;

import net.minecraft.commands.synchronization.ArgumentTypeInfos;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.resources.Identifier;

/**
 * Builds the commands packet sent to the Java client from a local command tree.
 *
 * <p>Argument types the codec does not recognise are sent as greedy strings. Arguments marked by
 * {@link TreeMirror} as needing server suggestions carry the {@code minecraft:ask_server} marker.
 */
public final class WireTree {
    public static final Identifier ASK_SERVER = Identifier.withDefaultNamespace("ask_server");
    /**
     * Only whether a node has a command matters on the wire, so every executable node shares this
     * one.
     */
    private static final Command<Object> EXECUTABLE = context -> 1;
    /**
     * Sentinel compared by identity in suggestionId. It returns no suggestions itself.
     */
    private static final SuggestionProvider<Object> ASKS = (context, builder) -> builder.buildFuture();

    private WireTree() {}

    public static ClientboundCommandsPacket packet(RootCommandNode<?> root) {
        RootCommandNode<Object> wire = TreeMirror.copy(root, new TreeMirror.Factory<Object>() {
            @Override
            public CommandNode<Object> literal(String name, boolean executable,
                                               CommandNode<Object> redirect,
                                               CommandNode<?> origin) {
                // Wire nodes have no requirement and no fork, so every copied node is sent.
                return new LiteralCommandNode<>(name,
                        executable ? EXECUTABLE : null, source -> true,
                        redirect, null, false);
            }

            @Override
            public CommandNode<Object> argument(ArgumentCommandNode<?, ?> origin,
                                                boolean executable,
                                                CommandNode<Object> redirect,
                                                boolean askServer) {
                return new ArgumentCommandNode<>(origin.getName(),
                        wireType(origin.getType()),
                        executable ? EXECUTABLE : null, source -> true,
                        redirect, null, false, askServer ? ASKS : null);
            }
        });
        return new ClientboundCommandsPacket(wire, new ClientboundCommandsPacket.NodeInspector<>() {
            @Override
            public Identifier suggestionId(ArgumentCommandNode<Object, ?> node) {
                // Only nodes built with the ASKS sentinel get the marker. All others send no
                // suggestion id.
                return node.getCustomSuggestions() == ASKS ? ASK_SERVER : null;
            }

            @Override
            public boolean isExecutable(CommandNode<Object> node) {
                return node.getCommand() != null;
            }

            @Override
            public boolean isRestricted(CommandNode<Object> node) {
                // No node is ever sent as restricted.
                return false;
            }
        });
    }

    /**
     * Returns the type sent on the wire: a Bedrock argument's wire type or the type itself, and a
     * greedy string when the codec does not recognise that class.
     */
    static ArgumentType<?> wireType(ArgumentType<?> type) {
        ArgumentType<?> wire = type instanceof BedrockArgument<?> bedrock
                ? bedrock.wireType() : type;
        // An unrecognised class would not encode, so it becomes a greedy string that takes the
        // rest of the input.
        return ArgumentTypeInfos.isClassRecognized(wire.getClass())
                ? wire : StringArgumentType.greedyString();
    }
}
