// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.common;

public interface DefinitionRegistry<D> {
    D getDefinition(int runtimeId);

    default D getDefinition(String identifier) {
        return null;
    }

    boolean isRegistered(D definition);
}
