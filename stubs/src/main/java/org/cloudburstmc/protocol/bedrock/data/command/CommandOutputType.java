// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.command;

public enum CommandOutputType {
    NONE, LAST_OUTPUT, SILENT, ALL_OUTPUT, DATA_SET
}
