// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.auth;

public class TokenPayload extends AuthPayload {
    private final String token;

    public TokenPayload(String token, AuthType authType) {
        super(authType);
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
