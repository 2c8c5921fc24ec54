package dev.talrorix.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * A Realms API call that did not come back the way it should have, carrying
 * whatever signal the service attached.
 *
 * <p>The Realms service describes errors with a JSON object as well as the HTTP
 * status: {@code { "errorCode": 6015, "errorMsg": "...", "reason": "..." }}.
 * The codes below are the ones a caller wants to name.
 */
public final class RealmsException extends IOException {

    /** The status for a request that never produced any HTTP status at all. */
    public static final int NO_ANSWER = 0;

    /** The Realm needs the player to opt in to Realm Stories. */
    public static final int STORIES_REQUIRED = 6015;

    /** This client's version is outdated. */
    public static final int CLIENT_OUTDATED = 6001;

    /** The Realm is locked. */
    public static final int WORLD_LOCKED = 6005;

    /** The Realm's world version needs a newer client. */
    public static final int WORLD_OUTDATED = 6006;

    /** The account owns too many Realms to create another. */
    public static final int TOO_MANY_REALMS = 6007;

    /**
     * The {@code reason} that accompanies an unrecognised Realms client version
     * on a {@code 400}.
     */
    static final String UNKNOWN_CLIENT_VERSION = "unknown_client_version";

    /** The {@code errorMsg} of a 403 for an account without a Realms subscription. */
    static final String NO_SUBSCRIPTION = "No valid subscription";

    private final int status;
    private final int errorCode;
    private final String errorMessage;
    private final String reason;
    private final long retryAfterMs;

    /** Builds the exception from its fields. */
    public RealmsException(int status, int errorCode, String errorMessage, String reason,
            long retryAfterMs, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.reason = reason;
        this.retryAfterMs = retryAfterMs;
    }

    /**
     * Builds the exception for an HTTP answer that is not ok; there is never a cause.
     */
    static RealmsException of(int status, String body, long retryAfterMs, String what) {
        int code = -1;
        String message = null;
        String reason = null;
        // Only a body whose first non-blank character is '{' is parsed. Text, arrays and invalid
        // JSON leave the code at -1 and the message and reason null.
        if (body != null && !body.isBlank() && body.strip().charAt(0) == '{') {
            try {
                JsonElement parsed = JsonParser.parseString(body);
                if (parsed instanceof JsonObject object) {
                    // -1 stands for no code; the code >= 0 test below still shows a code of 0.
                    code = Json.integer(object, "errorCode", -1);
                    message = Json.string(object, "errorMsg");
                    reason = Json.string(object, "reason");
                }
            } catch (RuntimeException ignored) {
                // A body that claims to be JSON and is not is still worth saying.
            }
        }
        // Example: "Joining a Realm failed with HTTP 403 (Realms error 6015)".
        String detail = what + " failed with HTTP " + status
                + (code >= 0 ? " (Realms error " + code + ")" : "")
                + (reason != null ? " (" + reason + ")" : "");
        return new RealmsException(status, code, message, reason, retryAfterMs, detail, null);
    }

    /** The HTTP status, or {@link #NO_ANSWER} when there was none. */
    public int status() {
        return status;
    }

    /** The Realms error code, or {@code -1} when the service named none. */
    public int errorCode() {
        return errorCode;
    }

    /**
     * The Realms service's own {@code errorMsg} text from the response body, or
     * {@code null} when the body wasn't JSON or had no {@code errorMsg} field.
     */
    public String errorMessage() {
        return errorMessage;
    }

    /**
     * Milliseconds; for the 429 that RealmJoin builds when its own budget is spent, it holds that
     * budget wait.
     */
    public long retryAfterMs() {
        return retryAfterMs;
    }

    /** Whether the request never produced an HTTP status at all. */
    public boolean noAnswer() {
        return status == NO_ANSWER;
    }

    /** Whether this is the service saying to slow down rather than saying no. */
    public boolean rateLimited() {
        return status == 429;
    }

    /** Whether the service asks for Realm Stories before it will answer. */
    public boolean storiesRequired() {
        return errorCode == STORIES_REQUIRED;
    }

    /**
     * Whether a Realms call was refused because the account has no Realms
     * subscription: a 403 with {@link #NO_SUBSCRIPTION} as its message.
     */
    public boolean subscriptionMissing() {
        // Matched only on a 403, ignoring case and surrounding whitespace.
        return status == 403 && errorMessage != null
                && errorMessage.strip().equalsIgnoreCase(NO_SUBSCRIPTION);
    }

    /**
     * Whether the Realms service rejected the client version we sent —
     * {@code 400 {"reason":"unknown_client_version"}}.
     */
    public boolean unknownClientVersion() {
        // The reason must match exactly, case included, and only on a 400.
        return status == 400 && UNKNOWN_CLIENT_VERSION.equals(reason);
    }
}
