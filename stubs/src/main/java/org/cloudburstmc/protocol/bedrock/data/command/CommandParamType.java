// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public enum CommandParamType {
    INT, FLOAT, VALUE, WILDCARD_INT, OPERATOR, COMPARE_OPERATOR, TARGET, WILDCARD_TARGET,
    FILE_PATH, EQUIPMENT_SLOTS, STRING, POSITION, MESSAGE, TEXT,
    JSON, BLOCK_STATES, COMMAND, SLASH_COMMAND, CHAINED_COMMAND, ID, R_VALUE, STANDALONE_TARGET, NON_ID_TARGET,
    BLOCK_POSITION, MESSAGE_ROOT, INT_RANGE, INT_RANGE_FULL, CLOCK_TIME_MARKER_NAME
}
