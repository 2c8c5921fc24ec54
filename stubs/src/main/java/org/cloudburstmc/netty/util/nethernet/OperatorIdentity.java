// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.util.nethernet;

import java.security.KeyPair;

/** Who the NetherNet client claims to be: its key pair, login token and auth domain. */
public record OperatorIdentity(KeyPair keyPair, String token, String domain) {
    public static OperatorIdentity fromToken(KeyPair keyPair, String token, String domain) {
        return new OperatorIdentity(keyPair, token, domain);
    }
}
