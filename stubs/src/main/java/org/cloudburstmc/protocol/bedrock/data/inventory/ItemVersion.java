// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public enum ItemVersion {
    LEGACY, DATA_DRIVEN, NONE
}
