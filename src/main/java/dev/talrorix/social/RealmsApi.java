package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.account.XboxCredentials;
import dev.talrorix.bedrock.BedrockVersion;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The <i>Minecraft Realms</i> API on {@code pocket.realms.minecraft.net}.
 *
 * <p>Every call is sent through {@link RealmsHttp} with the credentials, the
 * rate budget and the Bedrock client version it is made as.
 */
public final class RealmsApi {

    /** The native Realms host. */
    public static final String HOST = "pocket.realms.minecraft.net";

    static final String BASE = "https://" + HOST;

    /** The client versions to offer, in the order they are tried. */
    static final List<String> CLIENT_VERSIONS = List.of("1.26.70", "1.26.60");

    /** What {@code GET /worlds/v1/link/{code}} accepts, checked before use in a URI. */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_\\-]{4,64}");

    /** What a NetherNet network id in a join answer may look like. */
    private static final Pattern NETWORK_ID = Pattern.compile("[0-9A-Za-z\\-]{1,64}");

    /**
     * Sends every call; this class only builds the requests and reads the answers.
     */
    private final RealmsHttp http;

    /** What the version-compatibility endpoint said about one client version. */
    public enum Compatibility { COMPATIBLE, OUTDATED, OTHER }

    /**
     * The version negotiation, boiled down to what the rest of the client needs.
     *
     * @param clientVersion the version every later Realms call is sent with, or
     *                      {@code null} when none was accepted
     * @param protocol      its Bedrock protocol, or {@code -1} with none
     * @param outdated      whether the service called a version outdated
     */
    public record VersionChoice(String clientVersion, int protocol, boolean outdated) {

        /** Whether joining can be attempted at all. */
        public boolean usable() {
            // A null version always comes with protocol -1.
            return clientVersion != null;
        }
    }

    /** The join endpoint's two answers: an address to dial, or the Realm starting. */
    public sealed interface JoinAnswer {

        /**
         * Where to connect.
         *
         * @param address         what to reach — a {@code host:port} for the
         *                        direct transport, or a NetherNet network id
         * @param networkProtocol how to reach it: {@code DEFAULT},
         *                        {@code NETHERNET} or {@code NETHERNET_JSONRPC}
         * @param pendingUpdate   whether the Realm reports a pending update
         * @param region          the Realm's session region name, if any
         */
        record Address(String address, String networkProtocol, boolean pendingUpdate,
                String region) implements JoinAnswer {}

        /** The Realm is starting; ask again after the pause. */
        record Starting(long retryAfterMs) implements JoinAnswer {}
    }

    public RealmsApi(RealmsHttp http) {
        this.http = http;
    }

    /**
     * Asks the version-compatibility endpoint about one client version. It
     * answers with a plain word, {@code COMPATIBLE} or {@code OUTDATED}.
     */
    public Compatibility compatible(XboxCredentials creds, RateBudget budget, String clientVersion)
            throws IOException {
        RealmsHttp.Answer answer = http.send(creds, budget,
                new RealmsHttp.Call("GET", uri("/mco/client/compatible"), clientVersion,
                        "text/plain", null));
        if (!answer.ok()) {
            throw answer.failure("The Realms compatibility check");
        }
        // A null body gives an empty word, read as OTHER; the word is trimmed and matched
        // case-insensitively.
        String word = answer.body() == null ? "" : answer.body().strip().toUpperCase(Locale.ROOT);
        return switch (word) {
            case "COMPATIBLE" -> Compatibility.COMPATIBLE;
            case "OUTDATED" -> Compatibility.OUTDATED;
            default -> Compatibility.OTHER;
        };
    }

    /**
     * Finds a client version the Realms service accepts, stepping down the list
     * when one is unknown rather than treating the first failure as final. An
     * outdated answer ends the search.
     */
    public VersionChoice chooseVersion(XboxCredentials creds, RateBudget budget) throws IOException {
        // A candidate answered with OTHER is skipped like an unknown one; any other failure ends
        // the search by propagating.
        for (String candidate : CLIENT_VERSIONS) {
            Compatibility answer;
            try {
                answer = compatible(creds, budget, candidate);
            } catch (RealmsException e) {
                if (e.unknownClientVersion()) {
                    continue;
                }
                throw e;
            }
            if (answer == Compatibility.COMPATIBLE) {
                return new VersionChoice(candidate, protocolOf(candidate), false);
            }
            // An outdated answer returns at once; later candidates are not tried.
            if (answer == Compatibility.OUTDATED) {
                return new VersionChoice(null, -1, true);
            }
        }
        // Every candidate was unknown or answered OTHER: not usable, and not outdated either.
        return new VersionChoice(null, -1, false);
    }

    /** Lists the Realms this account may join. */
    public List<Realm> worlds(XboxCredentials creds, RateBudget budget, String clientVersion)
            throws IOException {
        RealmsHttp.Answer answer = http.send(creds, budget,
                RealmsHttp.Call.get(uri("/worlds"), clientVersion));
        if (!answer.ok()) {
            throw answer.failure("Loading the Realms list");
        }
        return Realm.parseList(answer.body());
    }

    /**
     * Reads who is playing on each Realm right now.
     *
     * @return the players signed in on each Realm, by Realm id
     */
    public Map<Long, List<String>> livePlayers(XboxCredentials creds, RateBudget budget,
            String clientVersion) throws IOException {
        RealmsHttp.Answer answer = http.send(creds, budget,
                RealmsHttp.Call.get(uri("/activities/live/players"), clientVersion));
        if (!answer.ok()) {
            throw answer.failure("Loading who is online on Realms");
        }
        return parseLive(answer.body());
    }

    /** Reads one Realm afresh. */
    public Realm world(XboxCredentials creds, RateBudget budget, String clientVersion, long realmId)
            throws IOException {
        RealmsHttp.Answer answer = http.send(creds, budget,
                RealmsHttp.Call.get(uri("/worlds/" + checkId(realmId)), clientVersion));
        if (!answer.ok()) {
            throw answer.failure("Loading a Realm");
        }
        return Realm.parseOne(answer.body());
    }

    /**
     * Asks where to connect: the Realm's address, or the word that it is starting.
     *
     * <p>A starting Realm answers 503 or 277 with a Retry-After rather than an
     * address, which is why this has to be called again later. The deadline is
     * the caller's.
     */
    public JoinAnswer join(XboxCredentials creds, RateBudget budget, String clientVersion, long realmId)
            throws IOException {
        RealmsHttp.Answer answer = http.send(creds, budget,
                RealmsHttp.Call.get(uri("/worlds/" + checkId(realmId) + "/join"), clientVersion));
        // Checked before ok(), so these statuses always become a wait, whatever ok() makes of
        // them. A retryAfterMs of zero or less is later read as no pause named.
        if (answer.status() == 503 || answer.status() == 277) {
            return new JoinAnswer.Starting(answer.retryAfterMs());
        }
        if (!answer.ok()) {
            throw answer.failure("Joining a Realm");
        }
        return parseJoin(answer.body());
    }

    /** Reads the Realm an invite code points at. */
    public Realm lookUp(XboxCredentials creds, RateBudget budget, String clientVersion, String code)
            throws IOException {
        RealmsHttp.Answer answer = http.send(creds, budget,
                RealmsHttp.Call.get(uri("/worlds/v1/link/" + checkCode(code)), clientVersion));
        if (!answer.ok()) {
            throw answer.failure("Looking up a Realm invite");
        }
        return Realm.parseOne(answer.body());
    }

    /** Accepts an invite, adding the Realm to the account. */
    public Realm accept(XboxCredentials creds, RateBudget budget, String clientVersion, String code)
            throws IOException {
        RealmsHttp.Answer answer = http.send(creds, budget,
                new RealmsHttp.Call("POST", uri("/invites/v1/link/accept/" + checkCode(code)),
                        clientVersion, "application/json", null));
        if (!answer.ok()) {
            throw answer.failure("Accepting a Realm invite");
        }
        return Realm.parseOne(answer.body());
    }

    /** Opts the player in to Realm Stories on one Realm. */
    public void optInStories(XboxCredentials creds, RateBudget budget, String clientVersion, long realmId)
            throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("playerOptIn", "OPT_IN");
        RealmsHttp.Answer answer = http.send(creds, budget,
                new RealmsHttp.Call("POST", uri("/worlds/" + checkId(realmId) + "/stories/settings"),
                        clientVersion, "application/json", body.toString()));
        if (!answer.ok()) {
            throw answer.failure("Opting in to Realm Stories");
        }
    }

    /** The wire protocol a Bedrock client version speaks, {@code -1} when unmapped. */
    static int protocolOf(String clientVersion) {
        // Each entry of CLIENT_VERSIONS needs a case here; an unmapped one would give targets a -1
        // protocol hint.
        if ("1.26.70".equals(clientVersion)) {
            return BedrockVersion.NEXT_PROTOCOL;
        }
        if ("1.26.60".equals(clientVersion)) {
            return BedrockVersion.PROTOCOL;
        }
        return -1;
    }

    /** Reads {@code servers[].{id,players}}, skipping what it cannot use. */
    static Map<Long, List<String>> parseLive(String body) throws IOException {
        JsonElement root = Realm.parse(body, "live players list");
        // A body that is not an object, or has no servers array, is an error rather than an empty
        // map.
        JsonArray servers = root.isJsonObject() ? Json.array(root.getAsJsonObject(), "servers") : null;
        if (servers == null) {
            throw new IOException("The live players list has no servers");
        }
        Map<Long, List<String>> live = new HashMap<>();
        for (JsonElement el : servers) {
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject server = el.getAsJsonObject();
            long id = Realm.id(server, "id");
            List<String> players = Realm.players(Json.array(server, "players"));
            // Entries without a positive id or a players array are skipped; a repeated id keeps
            // the last entry.
            if (id > 0 && players != null) {
                live.put(id, players);
            }
        }
        return live;
    }

    /** Reads the join answer, keeping only what the connection can be built from. */
    static JoinAnswer.Address parseJoin(String body) throws IOException {
        JsonElement root = Realm.parse(body, "Realm address");
        if (!root.isJsonObject()) {
            throw new IOException("The Realm address is not an object");
        }
        JsonObject json = root.getAsJsonObject();
        String address = Json.string(json, "address");
        if (address == null || address.isBlank()) {
            throw new IOException("The Realms service named no address");
        }
        // A missing or empty protocol is read as DEFAULT.
        String protocol = Json.string(json, "networkProtocol", "DEFAULT").strip().toUpperCase(Locale.ROOT);
        // A whitespace-only value strips to empty here. Uppercasing lets the switch in
        // RealmJoin.target match it whatever case the service used.
        if (protocol.isEmpty()) {
            protocol = "DEFAULT";
        }
        JsonObject region = Json.object(json, "sessionRegionData");
        // Region is null when sessionRegionData is absent.
        return new JoinAnswer.Address(address.strip(), protocol,
                Json.bool(json, "pendingUpdate", false),
                region == null ? null : Json.string(region, "regionName"));
    }

    /**
     * Returns the join address as a NetherNet network id when it has the shape
     * of one, {@code null} otherwise. The value is only forwarded, never parsed.
     */
    static String networkId(String address) {
        // A null address gives null.
        return address != null && NETWORK_ID.matcher(address).matches() ? address : null;
    }

    /** Returns the code when it is shaped like an invite code, throwing otherwise. */
    static String checkCode(String code) throws IOException {
        // Only letters, digits, underscores and hyphens, 4 to 64 of them, so a code can never add
        // path segments or a query to the URI.
        if (code == null || !CODE.matcher(code).matches()) {
            throw new IOException("Not a Realm invite code");
        }
        return code;
    }

    /** Refuses ids of 0 and below. */
    private static String checkId(long id) throws IOException {
        // Rejects 0 and negatives before they reach a URI path.
        if (id <= 0) {
            throw new IOException("Not a Realm id");
        }
        return Long.toString(id);
    }

    private static URI uri(String path) {
        // URI.create throws IllegalArgumentException on a malformed path; every path here is built
        // from fixed text, checkId and checkCode.
        return URI.create(BASE + path);
    }
}
