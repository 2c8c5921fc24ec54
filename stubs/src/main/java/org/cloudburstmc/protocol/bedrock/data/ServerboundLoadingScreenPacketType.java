// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public enum ServerboundLoadingScreenPacketType {
    UNKNOWN, START_LOADING_SCREEN, END_LOADING_SCREEN
}
