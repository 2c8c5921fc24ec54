package dev.talrorix.bedrock.transport;

import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.bedrock.ClientDevice;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.cloudburstmc.netty.channel.nethernet.signaling.HttpSignalingSettings;
import org.cloudburstmc.netty.channel.nethernet.signaling.PongData;

/**
 * Sends a GET to a host's NetherNet join endpoint and reads the status it answers with.
 *
 * <p>In AUTO mode HTTPS is tried first; only a TLS failure falls back to plain HTTP. 404 and 426
 * replies are reported as refusals.
 */
public final class JoinProbe {

    private JoinProbe() {
    }

    /**
     * The outcome of a probe: which scheme answered, the status it reported (or {@code null} for an
     * empty body), and the round-trip time.
     */
    public record Result(boolean https, PongData status, long rttMs) {

        /**
         * The reported protocol, or -1; see {@link #protocolOf}.
         */
        public int protocol() {
            return protocolOf(status);
        }
    }

    /**
     * The reported protocol, or -1 when there is no status or it is only the placeholder default.
     */
    public static int protocolOf(PongData status) {
        // -1 means there is no usable protocol.
        return status != null && !isPlaceholderVersion(status) ? status.protocol() : -1;
    }

    /**
     * The reported version string, or an empty string when there is no status, it is only the
     * placeholder default, or it carries no version.
     */
    public static String versionOf(PongData status) {
        return status != null && !isPlaceholderVersion(status)
                ? status.version() == null ? "" : status.version() : "";
    }

    /**
     * Whether a status is {@link PongData#DEFAULT}'s protocol and version rather than a real reply.
     */
    private static boolean isPlaceholderVersion(PongData status) {
        // Only a status matching both DEFAULT's protocol and its version counts as the
        // placeholder.
        return status.protocol() == PongData.DEFAULT.protocol()
                && PongData.DEFAULT.version().equals(status.version());
    }

    /**
     * Probes with automatic scheme detection under a fresh random network ID.
     */
    public static CompletableFuture<Result> probe(InetSocketAddress address, Duration timeout) {
        return probe(address, timeout, HttpSignaling.newNetworkId());
    }

    /**
     * Probes with automatic scheme detection under the caller's network ID.
     */
    public static CompletableFuture<Result> probe(InetSocketAddress address, Duration timeout, String id) {
        return probe(address, timeout, HttpSignalingSettings.Scheme.AUTO, id);
    }

    /**
     * Probes with every request scoped to one deadline, so AUTO's fallback cannot run past the
     * caller's timeout. An explicit scheme fails outright instead of retrying the other.
     */
    public static CompletableFuture<Result> probe(InetSocketAddress address, Duration timeout,
            HttpSignalingSettings.Scheme scheme, String id) {
        long start = System.nanoTime();
        // One deadline covers the HTTPS attempt and any HTTP fallback together.
        long deadline = start + timeout.toNanos();
        String query = query(id);

        if (scheme == HttpSignalingSettings.Scheme.HTTP) {
            return attempt(address, false, query, start, deadline, null);
        }

        CompletableFuture<Result> https;
        try {
            // The HTTPS URI is built here, so an address it cannot be formed for is caught before
            // any request is sent.
            https = attempt(address, true, query, start, deadline, SignalingHttp.uri(address, true, "/v1/join" + query));
        } catch (IllegalArgumentException e) {
            // No HTTPS URI could be formed for this address: a pinned HTTPS scheme fails, AUTO uses plain HTTP.
            return scheme == HttpSignalingSettings.Scheme.HTTPS
                    ? CompletableFuture.failedFuture(new ConnectException(e.getMessage()))
                    : attempt(address, false, query, start, deadline, null);
        }
        if (scheme == HttpSignalingSettings.Scheme.HTTPS) {
            return https; // pinned: no plain-HTTP retry
        }
        // handle returns a future, which thenCompose flattens, so the fallback's own future
        // becomes the result.
        return https.handle((result, error) -> {
            if (error == null) {
                return CompletableFuture.completedFuture(result);
            }
            Throwable cause = SignalingHttp.unwrap(error);
            // Refusals, timeouts and unreachable hosts fail at once, without the HTTP retry.
            if (!(cause instanceof SSLException)) {
                return CompletableFuture.<Result>failedFuture(cause);
            }
            // Only a TLS failure falls back to plain HTTP.
            return attempt(address, false, query, start, deadline, null);
        }).thenCompose(f -> f);
    }

    /**
     * One GET within the time left before the deadline. A prepared URI is used as given; otherwise
     * one is built for the requested scheme.
     */
    private static CompletableFuture<Result> attempt(InetSocketAddress address, boolean https,
            String query, long start, long deadline, URI preparedUri) {
        // Each attempt gets only the time left. With a 10 s timeout and HTTPS failing after 7 s,
        // HTTP gets 3 s.
        long remainingNanos = deadline - System.nanoTime();
        if (remainingNanos <= 0) {
            return CompletableFuture.failedFuture(
                    new ConnectException(address + " did not answer the NetherNet probe in time"));
        }

        URI uri;
        try {
            uri = preparedUri != null ? preparedUri : SignalingHttp.uri(address, https, "/v1/join" + query);
        } catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(new ConnectException(e.getMessage()));
        }
        Duration remaining = Duration.ofNanos(remainingNanos);
        // The same remaining time bounds both the request and the send.
        HttpRequest request = SignalingHttp.request(uri, remaining).GET().build();
        return SignalingHttp.send(request, remaining).handle((response, error) -> {
            if (error != null) {
                Throwable cause = SignalingHttp.unwrap(error);
                // Only the HTTPS attempt keeps the SSLException unwrapped. Every other error
                // becomes a ConnectException.
                if (https && cause instanceof SSLException) {
                    // TLS failures pass through unchanged so AUTO can fall back to plain HTTP.
                    throw new CompletionException(cause);
                }
                throw new CompletionException(new ConnectException(
                        address + " could not be reached: " + SignalingHttp.describe(cause)));
            }
            // Measured from the start of the whole probe, not of this attempt.
            return probed(address, response, https, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        });
    }

    /**
     * Builds the probe query: client version, protocol, platform and, when given, the network ID.
     */
    static String query(String id) {
        // Only id varies. For example, query(null) gives
        // "?version=1.26.60&protocol=2225&platform=8".
        StringBuilder query = new StringBuilder("?version=")
                .append(URLEncoder.encode("1.26.60", StandardCharsets.UTF_8))
                .append("&protocol=").append(BedrockVersion.PROTOCOL)
                .append("&platform=").append(ClientDevice.DEVICE_OS);
        if (id != null) {
            query.append("&id=").append(URLEncoder.encode(id, StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    private static Result probed(InetSocketAddress address, HttpResponse<String> response, boolean https,
            long rttMs) {
        int code = response.statusCode();
        if (code / 100 == 2) {
            String body = response.body();
            if (body == null || body.isBlank()) {
                // An empty or blank body still counts as success, with a null status, so
                // protocol() gives -1.
                return new Result(https, null, rttMs);
            }
            try {
                return new Result(https, PongData.fromJson(body), rttMs);
            } catch (RuntimeException e) {
                // A successful reply that does not parse as a status is treated as a refusal.
                throw refused(address + " answered the probe with something other than a NetherNet status");
            }
        }
        if (code == 404) {
            throw refused(address + " does not serve NetherNet (HTTP 404)");
        }
        if (code == 426) {
            throw refused(address + " requires TLS");
        }
        // Any other status is a refusal that carries the body's reason.
        throw refused(address + " answered HTTP " + code + " to the probe" + SignalingHttp.reason(response.body()));
    }

    private static CompletionException refused(String message) {
        // Thrown inside handle, the CompletionException completes the future with the
        // ConnectException as its cause.
        return new CompletionException(new ConnectException(message));
    }

    static Throwable unwrap(Throwable error) {
        return SignalingHttp.unwrap(error);
    }
}
