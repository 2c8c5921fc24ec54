package dev.talrorix.translate.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import dev.talrorix.session.TalrorixSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cloudburstmc.protocol.bedrock.data.command.CommandData;

/**
 * Command state for one session, read and replaced by CommandModule as packets arrive.
 */
public final class CommandState {
    /** Commands from the last AvailableCommandsPacket. */
    public List<CommandData> commands = List.of();

    /** Soft enum values by enum name. */
    public final Map<String, Set<String>> softEnums = new HashMap<>();

    /// Whether the Bedrock server has commands enabled.
    public boolean commandsEnabled = true;

    /// Tree last built for this session; null until the first build.
    public CommandDispatcher<TalrorixSession> dispatcher;

    /// Root nodes that are run locally instead of being sent to the server.
    public final List<CommandNode<TalrorixSession>> localHelp = new ArrayList<>();

    /// The local-player permission the tree was built under, so a rebuild is not sent merely
    /// because an ability packet arrived.
    public int builtPermission = -1;

    /**
     * Returns the live set, created empty on first use; callers modify it in place, and values
     * keep the order they were added in.
     */
    public Set<String> softEnum(String name) {
        return softEnums.computeIfAbsent(name, k -> new LinkedHashSet<>());
    }
}
