// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public enum NpcRequestType {
    SET_ACTIONS, EXECUTE_ACTION, EXECUTE_CLOSING_COMMANDS, SET_NAME, SET_SKIN, SET_DIALOGUE, EXECUTE_OPENING_COMMANDS, EXECUTE_COMMAND_ACTION
}
