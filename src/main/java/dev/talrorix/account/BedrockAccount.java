package dev.talrorix.account;

import com.google.gson.JsonObject;

import dev.talrorix.bedrock.login.LoginIdentitySource;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * An account Talrorix can connect as: a {@link MicrosoftAccount} or an {@link OfflineAccount}.
 * Every account is also a {@link LoginIdentitySource}.
 *
 * <p>{@code selfSignedId} and {@code clientRandomId} are generated once and persisted alongside
 * the account, so the same account keeps presenting the same values across restarts.
 */
public abstract sealed class BedrockAccount implements Account, LoginIdentitySource
        permits MicrosoftAccount, OfflineAccount {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final UUID id;
    private final String selfSignedId;
    private final long clientRandomId;

    protected BedrockAccount(UUID id, String selfSignedId, long clientRandomId) {
        this.id = id;
        this.selfSignedId = selfSignedId;
        this.clientRandomId = clientRandomId;
    }

    public UUID id() {
        return id;
    }

    /** A stable per-account identifier string; generated once, then persisted with the account. */
    public String selfSignedId() {
        return selfSignedId;
    }

    /** A stable per-account random id; generated once, then persisted with the account. */
    public long clientRandomId() {
        return clientRandomId;
    }

    /** Serializes this account to its JSON form for persistence. */
    abstract JsonObject toJson();

    /**
     * Writes the fields every account type shares. "type" is the caller's tag for the subclass,
     * and the two ids are stored so a reloaded account presents the same values.
     */
    void writeCommon(JsonObject json, String type) {
        json.addProperty("type", type);
        json.addProperty("id", id.toString());
        json.addProperty("selfSignedId", selfSignedId);
        json.addProperty("clientRandomId", clientRandomId);
    }

    /**
     * Only for a new account; a loaded account reads its stored value back instead.
     */
    static String newSelfSignedId() {
        return UUID.randomUUID().toString();
    }

    static long newClientRandomId() {
        return RANDOM.nextLong();
    }

    /**
     * A missing key or a non-primitive value (object, array or JSON null) gives the fallback.
     */
    static String readString(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsString() : fallback;
    }

    /**
     * Any value getAsLong cannot read, such as a non-numeric string or an object, gives the
     * fallback instead of failing the load.
     */
    static long readLong(JsonObject json, String key, long fallback) {
        try {
            return json.has(key) ? json.get(key).getAsLong() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + displayName() + "]";
    }
}
