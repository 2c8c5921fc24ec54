// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public enum CommandEnumConstraint {
    CHEATS_ENABLED, OPERATOR_PERMISSIONS, HOST_PERMISSIONS, ALLOW_ALIASES
}
