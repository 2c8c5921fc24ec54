// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public enum CommandPermission {
    ANY, GAME_DIRECTORS, ADMIN, HOST, OWNER, INTERNAL
}
