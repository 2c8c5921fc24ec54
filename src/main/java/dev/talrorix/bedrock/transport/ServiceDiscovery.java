package dev.talrorix.bedrock.transport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The discovery document names the Bedrock signaling endpoint
 * ({@code serviceEnvironments.signaling.prod.serviceUri}). Only the host is
 * used, and only when it is a {@code minecraft-services.net} name, so the
 * reachable surface stays pinned to that domain.
 * The resolved base is cached against the game version for an hour.
 * <p>
 * A failed lookup or an unusable answer must never keep players from joining:
 * rejected answers and failures fall back to the fixed host and are cached
 * briefly rather than retried on every connect.
 */
public final class ServiceDiscovery {
    /** The document is a few kilobytes; a multi-megabyte answer is a fault, not data. */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * 256 * 1024 = 262,144 bytes. An answer larger than that fails the exchange, and discovery
     * then falls back.
     */
    private static final int MAX_BYTES = 256 * 1024;

    /**
     * Version, base and expiry sit in one immutable record, so a single volatile read sees all
     * three together.
     */
    private record Cached(String version, URI signaling, long until) {}

    /**
     * No lock is taken. Two connects that both miss may both fetch, and the last write wins.
     */
    private static volatile Cached cached;

    private ServiceDiscovery() {}

    /**
     * The Minecraft signaling base for a game version. Never null: a failed
     * discovery returns the fixed host.
     */
    public static URI signalingBase(String gameVersion) {
        // Read the field once so the checks and the return all use the same snapshot.
        var current = cached;
        long now = System.currentTimeMillis();
        // Only one game version is held. Asking for a different version always fetches again and
        // replaces the entry.
        if (current != null && current.version().equals(gameVersion) && current.until() > now) {
            return current.signaling();
        }

        URI found = fetch(gameVersion);
        URI base = found != null ? found : ServiceEndpoints.SIGNALING;
        // The expiry counts from the time taken before the fetch, so a slow lookup shortens its
        // own lifetime: one hour for a found host, five minutes for the fallback.
        cached = new Cached(gameVersion, base, now + (found != null ? KEEP_MS : KEEP_FALLBACK_MS));
        // The decision is cached and repeats silently on the next connect;
        // the note keeps "why is this player on which host" one lookup away.
        DebugStats.note("net.xbox.signalingHost", base.getHost());
        return base;
    }

    private static final long KEEP_MS = TimeUnit.HOURS.toMillis(1);
    private static final long KEEP_FALLBACK_MS = TimeUnit.MINUTES.toMillis(5);

    private static URI fetch(String gameVersion) {
        // Routing comes first. In dev mode the discovery URL is rewritten to the loopback mock, so
        // the check below passes it.
        URI document = ServiceEndpoints.route(URI.create(ServiceEndpoints.DISCOVERY + gameVersion));
        try {
            ServiceEndpoints.checkAllowed(document);
            var request = SignalingHttp.request(document, TIMEOUT)
                    .header("Content-Type", "application/json")
                    .GET().build();
            var pending = SignalingHttp.send(request, TIMEOUT, MAX_BYTES);
            // The extra 500 ms lets the bounded timer, set to TIMEOUT, normally fail first with
            // its own HttpTimeoutException wrapped in ExecutionException.
            var response = pending.get(TIMEOUT.toMillis() + 500, TimeUnit.MILLISECONDS);
            // Any non-2xx answer falls back, including a 3xx, because the client never follows
            // redirects.
            if (response.statusCode() / 100 != 2) {
                Talrorix.LOG.debug("Service discovery answered HTTP {}; using the fixed signaling host",
                        response.statusCode());
                return null;
            }
            URI signaling = parseSignaling(response.body());
            if (signaling == null) {
                // No usable host in the document; the caller falls back to the built-in one.
                Talrorix.LOG.debug("Service discovery named no usable signaling host; using the fixed one");
            }
            return signaling;
        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller; the connect still proceeds on the fixed
            // host.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException | IOException | RuntimeException e) {
            Talrorix.LOG.debug("Service discovery failed ({}); using the fixed signaling host", e.toString());
            return null;
        }
    }

    /**
     * {@code wss://} + the prod {@code signaling.serviceUri} host, only when
     * that host is a {@code minecraft-services.net} name; anything weirder
     * yields {@code null} rather than a trusted path opened at a third-party
     * address.
     */
    static URI parseSignaling(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!(root instanceof JsonObject json) || !(json.get("result") instanceof JsonObject result)) {
                return null;
            }
            if (!(result.get("serviceEnvironments") instanceof JsonObject environments)) {
                return null;
            }
            if (!(environments.get("signaling") instanceof JsonObject signaling)
                    || !(signaling.get("prod") instanceof JsonObject prod)) {
                return null;
            }
            if (!prod.has("serviceUri")) {
                return null;
            }
            // A non-string serviceUri, such as JSON null, an array or an object, throws here and
            // is caught below as null.
            URI uri = URI.create(prod.get("serviceUri").getAsString().trim());
            // getHost() is null for opaque or unparseable authorities. The empty string then fails
            // the suffix test.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // The leading dot rejects both the bare domain and look-alikes such as
            // "xminecraft-services.net". Any user-info is refused as well.
            if (!"wss".equalsIgnoreCase(uri.getScheme())
                    || !host.endsWith(".minecraft-services.net")
                    || uri.getRawUserInfo() != null) {
                return null;
            }
            // Only the default wss port is accepted; the result keeps the host alone.
            if (uri.getPort() != -1 && uri.getPort() != 443) {
                return null;
            }
            return URI.create("wss://" + host);
        } catch (RuntimeException e) {
            // Malformed JSON and bad URI syntax both end here.
            return null;
        }
    }

    /** Drop the cached resolution; the next connect looks the document up again. */
    static void reset() {
        cached = null;
    }
}
