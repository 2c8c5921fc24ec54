// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.common;

public interface NamedDefinition {
    String getIdentifier();

    int getRuntimeId();
}
