// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.auth;

public enum AuthType {
    UNKNOWN, FULL, GUEST, SELF_SIGNED
}
