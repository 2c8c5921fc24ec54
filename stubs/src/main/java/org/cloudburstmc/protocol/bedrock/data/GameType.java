// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SURVIVAL_VIEWER, CREATIVE_VIEWER, DEFAULT, SPECTATOR
}
