// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public enum CommandParamOption {
    SUPPRESS_ENUM_AUTOCOMPLETION, HAS_SEMANTIC_CONSTRAINT, ENUM_AS_CHAINED_COMMAND
}
