package dev.talrorix.bedrock.transport;

import dev.talrorix.Talrorix;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.cloudburstmc.netty.channel.nethernet.signaling.HttpSignalingSettings;
import org.cloudburstmc.netty.channel.nethernet.signaling.IceServerInfo;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetSignaling;

/**
 * One-shot NetherNet signaling through the HTTP join endpoint (see {@link JoinProbe}).
 *
 * <p>The offer is POSTed to the endpoint and the SDP answer in the response is handed to the
 * registered signal handler. One instance serves one connection.
 */
public final class HttpSignaling implements NetherNetClientSignaling {

    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpSignalingSettings.Scheme scheme;
    private final String localNetworkId;
    // Receives the server identity check of the SDP answer. Exceptions are contained.
    private final Consumer<ServerIdentity.Outcome> onAnswer;
    /**
     * Starts as the configured scheme. Only a successful AUTO probe replaces it with HTTP or
     * HTTPS.
     */
    private volatile HttpSignalingSettings.Scheme resolved;
    private volatile InetSocketAddress address;
    private volatile String connectionId;
    private volatile NetherNetSignaling.SignalHandler handler;
    private volatile NetherNetClientSignaling.FailureHandler failure;
    private volatile CompletableFuture<?> inFlight;
    private volatile boolean closed;

    /**
     * @param scheme
     *            the scheme to use, or {@code null} for AUTO
     * @param localNetworkId
     *            the network ID to signal under, or {@code null} for a random one
     * @param onAnswer
     *            handed the server identity check of the SDP answer, before the answer goes to the
     *            signal handler; may be {@code null}
     */
    public HttpSignaling(HttpSignalingSettings.Scheme scheme, String localNetworkId,
            Consumer<ServerIdentity.Outcome> onAnswer) {
        this.scheme = scheme == null ? HttpSignalingSettings.Scheme.AUTO : scheme;
        this.localNetworkId = localNetworkId == null ? newNetworkId() : localNetworkId;
        this.onAnswer = onAnswer;
        this.resolved = this.scheme;
    }

    /**
     * A random network ID: an unsigned 64-bit value in decimal.
     */
    public static String newNetworkId() {
        // The full unsigned range, for example -1 becomes "18446744073709551615".
        return Long.toUnsignedString(RANDOM.nextLong());
    }

    /**
     * Which scheme answered. Differs from the configured one only when that was AUTO.
     */
    public HttpSignalingSettings.Scheme resolvedScheme() {
        return resolved;
    }

    public boolean usesTrickleIce() {
        return false;
    }

    public CompletableFuture<List<IceServerInfo>> connect(SocketAddress remoteAddress) {
        // closed is set only by close(), so a closed instance refuses any further connect.
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "This signaling already served a connection"));
        }
        if (!(remoteAddress instanceof InetSocketAddress endpoint)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "HTTP signaling needs an InetSocketAddress, not " + remoteAddress));
        }
        address = endpoint;

        // An explicit scheme is used as is, without probing.
        if (scheme != HttpSignalingSettings.Scheme.AUTO) {
            // No ICE servers are returned either way, because the answer comes back over HTTP.
            return CompletableFuture.completedFuture(List.of());
        }

        // AUTO: the probe finds out which scheme the endpoint answers on.
        CompletableFuture<JoinProbe.Result> probe = JoinProbe.probe(endpoint, HTTP_TIMEOUT,
                HttpSignalingSettings.Scheme.AUTO, localNetworkId);
        // Kept so close() can cancel the probe.
        inFlight = probe;
        return probe.thenApply(result -> {
            // A failed probe fails the returned future, and resolved keeps AUTO.
            resolved = result.https() ? HttpSignalingSettings.Scheme.HTTPS : HttpSignalingSettings.Scheme.HTTP;
            return List.of();
        });
    }

    public void sendDescription(String targetNetworkId, String description) {
        URI uri;
        HttpRequest post;
        try {
            // Every scheme except HTTP uses HTTPS. That includes AUTO when no probe has resolved
            // it.
            uri = SignalingHttp.uri(address, resolved != HttpSignalingSettings.Scheme.HTTP,
                    "/v1/join/" + localNetworkId);
            post = SignalingHttp.request(uri, HTTP_TIMEOUT)
                    .header("Content-Type", "application/sdp")
                    .POST(HttpRequest.BodyPublishers.ofString(description))
                    .build();
        } catch (RuntimeException e) {
            // Errors go to the failure handler; this method never throws them.
            fail("could not build the offer request: " + e.getMessage());
            return;
        }

        CompletableFuture<HttpResponse<String>> exchange = SignalingHttp.send(post, HTTP_TIMEOUT);
        inFlight = exchange;
        // The answer is handled on whichever thread completes the exchange.
        exchange.whenComplete(this::onAnswer);
    }

    private void onAnswer(HttpResponse<String> response, Throwable error) {
        if (closed) {
            // Late answers after a teardown must not go anywhere.
            return;
        }
        if (error != null) {
            fail("could not reach the signaling endpoint: " + SignalingHttp.describe(SignalingHttp.unwrap(error)));
            return;
        }
        // Any 2xx status counts as success.
        if (response.statusCode() / 100 != 2) {
            fail(status(response) + SignalingHttp.reason(response.body()));
            return;
        }
        String sdp = response.body();
        // A successful reply that is not an SDP answer is reported as a failure.
        if (sdp == null || !sdp.startsWith("v=")) {
            fail(status(response) + " without an SDP answer" + SignalingHttp.reason(sdp));
            return;
        }

        if (onAnswer != null) {
            try {
                // The current time is passed in epoch seconds.
                onAnswer.accept(ServerIdentity.check(sdp, Instant.now().getEpochSecond()));
            } catch (RuntimeException e) {
                // The identity check must not fail the connection.
                Talrorix.LOG.debug("Server identity check failed", e);
            }
        }
        // The handler is read once, because removeSignalHandler may clear it concurrently.
        SignalHandler target = handler;
        if (target != null) {
            // The answer is tagged with the connection ID registered alongside the handler.
            target.onSignal(NetherNetConstants.buildSignalConnectResponse(connectionId, sdp));
        }
    }

    private void fail(String reason) {
        Talrorix.LOG.debug("Signaling to {} failed: {}", address, reason);
        FailureHandler target = failure;
        if (target != null) {
            target.onFailure(reason);
        }
    }

    private static String status(HttpResponse<?> response) {
        int code = response.statusCode();
        return "HTTP " + code + (code == 426 ? " (TLS required)" : "");
    }

    public void setSignalHandler(String connectionId, SignalHandler handler) {
        this.connectionId = connectionId;
        this.handler = handler;
    }

    public void removeSignalHandler(String connectionId) {
        // Only the handler registered under this connection ID is removed.
        if (connectionId.equals(this.connectionId)) {
            this.handler = null;
        }
    }

    public void setFailureHandler(FailureHandler handler) {
        this.failure = handler;
    }

    public String getLocalNetworkId() {
        return localNetworkId;
    }

    public boolean isActive() {
        return !closed;
    }

    public void close() {
        // closed is set before cancelling, so the callback the cancellation triggers is dropped in
        // onAnswer.
        closed = true;
        CompletableFuture<?> exchange = inFlight;
        if (exchange != null) {
            exchange.cancel(true);
        }
        // Responses that still arrive are ignored through the closed flag.
    }
}
