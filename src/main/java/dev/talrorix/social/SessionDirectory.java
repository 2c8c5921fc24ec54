package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dev.talrorix.account.XboxCredentials;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The Multiplayer Session Directory: querying friends' activity handles, joining the session a
 * handle points at, reading it back, and updating or leaving our membership.
 *
 * <p>A join is a PUT with {@code If-Match: *}. On a 412 the ETag from that answer (or {@code *}
 * when there is none) becomes the next {@code If-Match}, and the PUT is sent again: at most three
 * attempts, with a quarter and then half a second between them.
 */
public final class SessionDirectory {

    /** A join makes no more than this many attempts. */
    static final int MAX_JOIN_ATTEMPTS = 3;

    /** Waits between join attempts: after the first 412, after the second, and no more. */
    private static final long[] JOIN_BACKOFF_MS = {250, 500};

    private final XboxHttp http;

    public SessionDirectory(XboxHttp http) {
        this.http = http;
    }

    /**
     * The activity handles visible through the user's "people" moniker, that is, the worlds the
     * user's friends are currently in.
     */
    public List<ActivityHandle> query(XboxCredentials credentials, RateBudget budget) throws IOException {
        XboxHttp.Answer answer = http.send(credentials, budget, new XboxHttp.Call("POST",
                SocialEndpoints.HANDLES_QUERY, SocialEndpoints.MPSD_CONTRACT, queryBody(credentials.xuid()),
                Map.of(), RateBudget.Bucket.HANDLE_QUERY));
        if (!answer.ok()) {
            throw answer.failure("Looking up friends' worlds");
        }
        return ActivityHandle.parseQuery(answer.body());
    }

    /**
     * For example:
     * {"type":"activity","scid":SCID,"owners":{"people":{"moniker":"people","monikerXuid":xuid}}}.
     */
    static String queryBody(String xuid) {
        JsonObject people = new JsonObject();
        people.addProperty("moniker", "people");
        people.addProperty("monikerXuid", xuid);
        JsonObject owners = new JsonObject();
        owners.add("people", people);
        JsonObject body = new JsonObject();
        body.addProperty("type", "activity");
        body.addProperty("scid", SocialEndpoints.SCID);
        body.add("owners", owners);
        return body.toString();
    }

    /** A joined session, its ETag, and the session document we were given. */
    public record Joined(URI session, String etag, JsonObject document) {
    }

    /** Why the service turned a session call down. */
    public enum Refusal { DENIED, GONE, CHANGED }

    /** A session call was turned down; {@link #refusal} says why. */
    public static final class RefusedException extends IOException {

        private final Refusal refusal;

        RefusedException(Refusal refusal, String message) {
            super(message);
            this.refusal = refusal;
        }

        public Refusal refusal() {
            return refusal;
        }
    }

    /**
     * Join the world a handle points at: write ourselves into its session as a member, retrying
     * on 412 for at most {@link #MAX_JOIN_ATTEMPTS} attempts in all.
     */
    public Joined join(XboxCredentials credentials, RateBudget budget, String handleId, String connectionId,
                       String subscriptionId) throws IOException {
        URI handle = SocialEndpoints.handleSession(handleId);
        String body = memberBody(credentials.xuid(), connectionId, subscriptionId);
        String ifMatch = "*";
        XboxHttp.Answer answer = null;
        // Each pass sends one PUT. A 200 or 201 ends the loop. A 412 before the last attempt
        // renews If-Match, waits, and retries. Anything else, including a 412 on the third
        // attempt, is thrown.
        for (int attempt = 1; ; attempt++) {
            answer = http.send(credentials, budget, new XboxHttp.Call("PUT", handle, SocialEndpoints.MPSD_CONTRACT,
                    body, Map.of("If-Match", ifMatch), RateBudget.Bucket.MPSD));
            if (answer.status() == 200 || answer.status() == 201) {
                break;
            }
            if (answer.status() == 412 && attempt < MAX_JOIN_ATTEMPTS) {
                String renewed = answer.header("ETag");
                // A missing or blank ETag falls back to "*", so an empty If-Match is never sent.
                ifMatch = renewed == null || renewed.isBlank() ? "*" : renewed;
                // attempt 1 waits 250 ms and attempt 2 waits 500 ms. The clamp reuses the last
                // wait if MAX_JOIN_ATTEMPTS is raised beyond the array's length plus one.
                pause(JOIN_BACKOFF_MS[Math.min(attempt - 1, JOIN_BACKOFF_MS.length - 1)]);
                continue;
            }
            // A 412 that reaches here, on the final attempt, becomes Refusal.CHANGED.
            throw refusal(answer, "Joining the session");
        }
        // The answer's Content-Location names the session itself, which later calls address.
        URI session = SocialEndpoints.sessionFromContentLocation(answer.header("Content-Location"));
        // The ETag is null when the header is absent, and the document is an empty object when the
        // body is blank.
        return new Joined(session, answer.header("ETag"), document(answer));
    }

    /**
     * The member goes under "me". The constants hold the xuid and "initialize". The properties
     * hold active, the connection id, and a subscription with changeTypes ["everything"].
     */
    static String memberBody(String xuid, String connectionId, String subscriptionId) {
        JsonObject constantsSystem = new JsonObject();
        constantsSystem.addProperty("xuid", xuid);
        constantsSystem.addProperty("initialize", true);
        JsonObject constants = new JsonObject();
        constants.add("system", constantsSystem);
        JsonArray changeTypes = new JsonArray();
        changeTypes.add("everything");
        JsonObject subscription = new JsonObject();
        // Subscription ids are sent uppercase.
        subscription.addProperty("id", subscriptionId.toUpperCase(Locale.ROOT));
        subscription.add("changeTypes", changeTypes);
        JsonObject propertiesSystem = new JsonObject();
        propertiesSystem.addProperty("active", true);
        propertiesSystem.addProperty("connection", connectionId);
        propertiesSystem.add("subscription", subscription);
        JsonObject properties = new JsonObject();
        properties.add("system", propertiesSystem);
        JsonObject me = new JsonObject();
        me.add("constants", constants);
        me.add("properties", properties);
        return members(me);
    }

    /** A fresh uppercase uuid for a join's change subscription. */
    public static String newSubscriptionId() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }

    /** What a read found: the current session, no change, or no session at all. */
    public sealed interface Read permits Read.Changed, Read.NotModified, Read.Gone {

        /** The session changed. {@code etag} is what the next {@link #get} should offer back. */
        record Changed(JsonObject document, String etag) implements Read {
        }

        /** Exactly as we last saw it. */
        record NotModified() implements Read {
        }

        /** 204 or 404: the session is gone. */
        record Gone() implements Read {
        }
    }

    /**
     * Read a session, conditionally. {@code etag} is what the last reading offered back; while the
     * session is unchanged the service answers 304.
     */
    public Read get(XboxCredentials credentials, RateBudget budget, URI session, String etag)
            throws IOException {
        XboxHttp.Call call = XboxHttp.Call.get(session, SocialEndpoints.MPSD_CONTRACT, RateBudget.Bucket.MPSD);
        // A null or blank etag sends an unconditional read, so an existing session answers 200,
        // never 304.
        if (etag != null && !etag.isBlank()) {
            call = call.withHeader("If-None-Match", etag);
        }
        XboxHttp.Answer answer = http.send(credentials, budget, call);
        // 204 and 404 come back as Gone rather than as an exception. Only other statuses throw.
        return switch (answer.status()) {
            case 200 -> new Read.Changed(document(answer), answer.header("ETag"));
            case 304 -> new Read.NotModified();
            case 204, 404 -> new Read.Gone();
            default -> throw refusal(answer, "Reading the session");
        };
    }

    /**
     * Point our membership of a joined session at a new connection id. Unconditional
     * ({@code If-Match: *}).
     */
    public void updateConnection(XboxCredentials credentials, RateBudget budget, URI session, String connectionId)
            throws IOException {
        JsonObject system = new JsonObject();
        system.addProperty("active", true);
        system.addProperty("connection", connectionId);
        JsonObject properties = new JsonObject();
        properties.add("system", system);
        JsonObject me = new JsonObject();
        me.add("properties", properties);
        XboxHttp.Answer answer = http.send(credentials, budget, new XboxHttp.Call("PUT", session,
                SocialEndpoints.MPSD_CONTRACT, members(me), Map.of("If-Match", "*"), RateBudget.Bucket.MPSD).asRelease());
        if (!answer.ok()) {
            throw refusal(answer, "Updating the session connection");
        }
    }

    /** Write ourselves out of a session we are in. Unconditional; a 404 counts as already left. */
    public void leave(XboxCredentials credentials, RateBudget budget, URI session) throws IOException {
        // The body is {"members":{"me":null}}.
        XboxHttp.Answer answer = http.send(credentials, budget, new XboxHttp.Call("PUT", session,
                SocialEndpoints.MPSD_CONTRACT, members(JsonNull.INSTANCE), Map.of("If-Match", "*"),
                RateBudget.Bucket.MPSD).asRelease());
        // A 404 means the session no longer exists, so leaving it again does not fail.
        if (!answer.ok() && answer.status() != 404) {
            throw refusal(answer, "Leaving the session");
        }
    }

    /** {@code {"members": {"me": <member>}}}: the whole of a directory write. */
    private static String members(JsonElement me) {
        JsonObject members = new JsonObject();
        members.add("me", me);
        JsonObject body = new JsonObject();
        body.add("members", members);
        return body.toString();
    }

    /**
     * A blank body yields an empty object rather than a failure. A body that is JSON but not an
     * object throws.
     */
    private static JsonObject document(XboxHttp.Answer answer) throws IOException {
        if (answer.body() == null || answer.body().isBlank()) {
            return new JsonObject();
        }
        JsonElement json = answer.json();
        if (!json.isJsonObject()) {
            throw new IOException("The session is not a JSON object");
        }
        return json.getAsJsonObject();
    }

    /**
     * This returns the exception and callers throw it. Statuses not listed here fall through to
     * answer.failure.
     */
    private static IOException refusal(XboxHttp.Answer answer, String what) {
        return switch (answer.status()) {
            case 404, 204 -> new RefusedException(Refusal.GONE,
                    what + ": the session is gone (" + answer.status() + ")");
            case 403 -> new RefusedException(Refusal.DENIED, what + " was refused (403)");
            case 409, 412 -> new RefusedException(Refusal.CHANGED,
                    what + ": the session kept changing (" + answer.status() + ")");
            default -> answer.failure(what);
        };
    }

    private static void pause(long ms) throws InterruptedIOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before conversion so callers up the stack still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while joining the session");
        }
    }
}
