// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

import java.util.*;

public class CommandData {
    private final String name;
    private final String description;
    private final Set<Flag> flags;
    private final CommandPermission permission;
    private final CommandEnumData aliases;
    private final List<ChainedSubCommandData> subcommands;
    private final CommandOverloadData[] overloads;

    public CommandData(String name, String description, Set<Flag> flags, CommandPermission permission, CommandEnumData aliases, List<ChainedSubCommandData> subcommands, CommandOverloadData[] overloads) {
        this.name = name;
        this.description = description;
        this.flags = flags;
        this.permission = permission;
        this.aliases = aliases;
        this.subcommands = subcommands;
        this.overloads = overloads;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Set<Flag> getFlags() {
        return flags;
    }

    public CommandPermission getPermission() {
        return permission;
    }

    public CommandEnumData getAliases() {
        return aliases;
    }

    public List<ChainedSubCommandData> getSubcommands() {
        return subcommands;
    }

    public CommandOverloadData[] getOverloads() {
        return overloads;
    }

    public enum Flag {
        TEST_USAGE, HIDDEN_FROM_COMMAND_BLOCK, HIDDEN_FROM_PLAYER, HIDDEN_FROM_AUTOMATION, LOCAL_SYNC, EXECUTE_DISALLOWED,
        MESSAGE_TYPE, NOT_CHEAT, ASYNC, EDITOR
    }
}
