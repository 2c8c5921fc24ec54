// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public enum ClientPlayMode {
    NORMAL, TEASER, SCREEN, VIEWER, REALITY, PLACEMENT, LIVING_ROOM, EXIT_LEVEL,
    EXIT_LEVEL_LIVING_ROOM, NUM_MODES
}
