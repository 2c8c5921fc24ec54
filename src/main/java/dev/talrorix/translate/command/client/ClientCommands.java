package dev.talrorix.translate.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.chat.ClientPacketListenerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;

/** Installs the {@link CommandTreePayload} tree as the client's command dispatcher, merged with the
 * commands the client already has registered so they aren't lost. */
public final class ClientCommands {

    private ClientCommands() {}

    public static void register() {
        // install runs for every tree payload received and swaps in a new dispatcher each time.
        ClientPayloads.register(CommandTreePayload.class, ClientCommands::install);
    }

    private static void install(CommandTreePayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return; // disconnected before the tree arrived
        // Merging reads the connection's current dispatcher, so client commands registered before
        // this tree arrived are kept.
        CommandDispatcher<ClientSuggestionProvider> merged = merge(connection.getCommands(), payload.root());
        ((ClientPacketListenerAccessor) connection).talrorix$setCommands(merged);
        DebugStats.inc("chat.clientTrees");
    }

    /**
     * Adds {@code clientDispatcher}'s existing commands to the {@link RootCommandNode} in
     * {@code serverRoot}, skipping any whose name the server tree already provides. Returns a new
     * dispatcher wrapping the merged root.
     */
    public static <S> CommandDispatcher<S> merge(
            CommandDispatcher<S> clientDispatcher, RootCommandNode<?> serverRoot) {
        // This unchecked cast reuses the payload's nodes as nodes of S with no conversion.
        @SuppressWarnings("unchecked")
        RootCommandNode<S> root = (RootCommandNode<S>) serverRoot;
        // Server nodes win on a name clash. Client nodes are attached as the same objects, and the
        // payload's root is changed in place.
        for (CommandNode<S> child : clientDispatcher.getRoot().getChildren()) {
            if (root.getChild(child.getName()) == null) root.addChild(child);
        }
        return new CommandDispatcher<>(root);
    }
}
