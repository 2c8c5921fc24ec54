/*
 * Record of the values a login needs. The identity UUID is derived from the xuid, so the same xuid
 * always gives the same UUID.
 */
package dev.talrorix.bedrock.login;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.UUID;

import org.cloudburstmc.protocol.bedrock.data.auth.AuthType;

/**
 * Everything a login needs about whoever is logging in.
 */
public record LoginIdentity(AuthType authType,
                            String token,
                            KeyPair keyPair,
                            String xuid,
                            String displayName,
                            String playFabId,
                            String deviceId,
                            String selfSignedId,
                            long clientRandomId) {

    /** A name-based UUID over {@code pocket-auth-1-xuid:} followed by the xuid. */
    public UUID identityUuid() {
        return identityUuid(xuid);
    }

    /**
     * nameUUIDFromBytes builds a version 3 UUID from the MD5 of the bytes; a null xuid is
     * concatenated as the text "null".
     */
    public static UUID identityUuid(String xuid) {
        return UUID.nameUUIDFromBytes(("pocket-auth-1-xuid:" + xuid).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True only for AuthType.SELF_SIGNED, the type ephemeralOffline uses for offline identities.
     */
    public boolean selfSigned() {
        return authType == AuthType.SELF_SIGNED;
    }
}
