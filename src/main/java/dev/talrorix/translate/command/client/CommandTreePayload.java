/*
 * Wraps a Brigadier root command node as a custom payload, so a whole command tree travels as one
 * message.
 */
package dev.talrorix.translate.command.client;

import com.mojang.brigadier.tree.RootCommandNode;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The server's command tree, delivered to the local client. */
public record CommandTreePayload(RootCommandNode<SharedSuggestionProvider> root) implements TalrorixPayload {

    /**
     * Created once for the class, so every instance reports this same type from type().
     */
    public static final CustomPacketPayload.Type<CommandTreePayload> TYPE = TalrorixPayload.type("chat/command_tree");

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
