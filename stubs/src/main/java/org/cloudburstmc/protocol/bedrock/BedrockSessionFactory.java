// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock;

@FunctionalInterface
public interface BedrockSessionFactory {
    BedrockClientSession createSession(BedrockPeer peer, int subClientId);
}
