// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public class ClientboundCommandsPacket implements Packet<PacketListener> {
    private final RootCommandNode<?> root;
    private final NodeInspector<?> inspector;

    /**
     * Stores the root and inspector as given, while the game's constructor walks the tree at once
     * and flattens it into node entries.
     */
    public <S> ClientboundCommandsPacket(RootCommandNode<S> root, NodeInspector<S> inspector) {
        this.root = root;
        this.inspector = inspector;
    }

    public RootCommandNode<?> root() {
        return root;
    }

    public NodeInspector<?> inspector() {
        return inspector;
    }

    public interface NodeInspector<S> {
        Identifier suggestionId(ArgumentCommandNode<S, ?> node);

        boolean isExecutable(CommandNode<S> node);

        boolean isRestricted(CommandNode<S> node);
    }
}
