package dev.talrorix.account;

import com.google.gson.JsonObject;

import dev.talrorix.bedrock.login.BedrockJwt;
import dev.talrorix.bedrock.login.LoginIdentity;
import dev.talrorix.bedrock.login.SelfSignedToken;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Instant;
import java.util.UUID;

import org.cloudburstmc.protocol.bedrock.data.auth.AuthType;

/**
 * A local-only identity. It signs itself locally and never talks to Xbox Live.
 *
 * <p>The keypair lives here, not in the client: each account signs its own chain with its own key.
 */
public final class OfflineAccount extends BedrockAccount {

    private final String name;
    private final KeyPair keyPair;
    private final String deviceId;

    OfflineAccount(final UUID id, final String name, final KeyPair keyPair, final String deviceId,
            final String selfSignedId, final long clientRandomId) {
        super(id, selfSignedId, clientRandomId);
        this.name = name;
        this.keyPair = keyPair;
        this.deviceId = deviceId;
    }

    /** A brand-new identity named {@code name}, with a fresh keypair, device id and client random id. */
    static OfflineAccount create(final String name) {
        return new OfflineAccount(UUID.randomUUID(), name, BedrockJwt.generateKeyPair(), newDeviceId(),
                newSelfSignedId(), newClientRandomId());
    }

    /** A random 32-hex device id. */
    static String newDeviceId() {
        // UUID.toString is lowercase hex, so removing its four dashes leaves 32 lowercase hex
        // characters, matching the Microsoft device id format.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String displayName() {
        return this.name;
    }

    @Override
    public UUID uuid() {
        // Both the xuid and this uuid derive from the name alone, so two offline accounts with the
        // same name share them.
        return LoginIdentity.identityUuid(xuid());
    }

    @Override
    public String xuid() {
        return SelfSignedToken.offlineXuid(this.name);
    }

    @Override
    public boolean isOffline() {
        return true;
    }

    /** The keypair this identity signs its chain with. */
    public KeyPair keyPair() {
        return this.keyPair;
    }

    /** The 32-hex device id this identity sends in its chain. */
    public String deviceId() {
        return this.deviceId;
    }

    /** A locally signed chain; no network. Mints a fresh token per call, so the keypair and ids are all that persist. */
    @Override
    public LoginIdentity prepareLogin() {
        // Stamped with the current time on each call, so every login carries a freshly dated
        // token.
        final String token = SelfSignedToken.create(this.keyPair, this.name, Instant.now());
        return new LoginIdentity(AuthType.SELF_SIGNED, token, this.keyPair, xuid(), this.name,
                SelfSignedToken.offlinePlayFabId(this.name), this.deviceId, selfSignedId(), clientRandomId());
    }

    @Override
    public boolean needsNetworkAuth() {
        return false;
    }

    @Override
    JsonObject toJson() {
        final JsonObject json = new JsonObject();
        writeCommon(json, "offline");
        json.addProperty("name", this.name);
        // Both halves of the keypair are saved, so a reloaded account signs with the same key.
        json.addProperty("publicKey", BedrockJwt.encodePublicKey(this.keyPair.getPublic()));
        json.addProperty("privateKey", BedrockJwt.encodePrivateKey(this.keyPair.getPrivate()));
        json.addProperty("deviceId", this.deviceId);
        return json;
    }

    static OfflineAccount fromJson(final JsonObject json) throws GeneralSecurityException {
        // A missing id gets a new random UUID on each load until saved.
        final UUID id = UUID.fromString(readString(json, "id", UUID.randomUUID().toString()));
        // A missing name falls back to "Steve", and with it that name's xuid.
        final String name = readString(json, "name", "Steve");
        final KeyPair keyPair = BedrockJwt.decodeKeyPair(readString(json, "publicKey", ""), readString(json, "privateKey", ""));
        // A missing deviceId gets a freshly minted one.
        return new OfflineAccount(id, name, keyPair, readString(json, "deviceId", newDeviceId()),
                readString(json, "selfSignedId", newSelfSignedId()), readLong(json, "clientRandomId", newClientRandomId()));
    }
}
