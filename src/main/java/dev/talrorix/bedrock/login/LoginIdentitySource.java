package dev.talrorix.bedrock.login;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Instant;
import java.util.UUID;

import org.cloudburstmc.protocol.bedrock.data.auth.AuthType;

/**
 * Where a login's identity comes from.
 *
 * <p>{@link #ephemeralOffline(String)} builds a self-signed identity with a
 * fresh key pair and device id.
 */
public interface LoginIdentitySource {

    LoginIdentity prepareLogin() throws IOException;

    /** Whether {@link #prepareLogin} reaches out to the network. */
    boolean needsNetworkAuth();

    static LoginIdentity ephemeralOffline(String name) {
        // Each call makes a fresh key pair and device id. The xuid and the PlayFab id depend only
        // on the name.
        KeyPair keyPair = BedrockJwt.generateKeyPair();
        String token = SelfSignedToken.create(keyPair, name, Instant.now());
        // The device id is 32 hex digits with the dashes removed.
        String deviceId = UUID.randomUUID().toString().replace("-", "");
        // clientRandomId is the FNV-1 hash of the device id, so it changes whenever the device id
        // changes.
        return new LoginIdentity(AuthType.SELF_SIGNED, token, keyPair,
                SelfSignedToken.offlineXuid(name), name, SelfSignedToken.offlinePlayFabId(name),
                deviceId, UUID.randomUUID().toString(),
                SelfSignedToken.fnv1_64(deviceId.getBytes(StandardCharsets.UTF_8)));
    }
}
