// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public enum CommandOriginType {
    PLAYER, BLOCK, MINECART_BLOCK, DEV_CONSOLE, TEST, AUTOMATION_PLAYER, CLIENT_AUTOMATION, DEDICATED_SERVER,
    ENTITY, VIRTUAL, GAME_ARGUMENT, ENTITY_SERVER, PRECOMPILED, GAME_DIRECTOR_ENTITY_SERVER, SCRIPT, EXECUTE_CONTEXT
}
