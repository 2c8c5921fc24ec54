package dev.talrorix.bedrock.transport;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * HTTP helpers for the signaling and discovery requests.
 * <p>
 * The HttpClient speaks HTTP/1.1 only and refuses redirects. Error bodies are
 * stripped to printable ASCII by {@link #reason} so a hostile answer cannot
 * reach the log as ANSI escapes or a forged line.
 */
public final class SignalingHttp {
    /** The user agent sent with every request. */
    public static final String USER_AGENT = "libhttpclient/1.0.0.0";

    /** Default cap on an answer body. */
    static final int MAX_BODY_BYTES = 64 * 1024;

    /**
     * Bounds each connection attempt; the per-request deadline is set separately.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    private SignalingHttp() {}

    /** The HttpClient is connection state only; nothing in it is per-request. */
    private static final class Holder {
        /**
         * The holder idiom builds the client on first use, with thread safety from class
         * initialisation.
         */
        static final HttpClient CLIENT = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /** A request preconfigured with the user agent and the given deadline. */
    static HttpRequest.Builder request(URI uri, Duration timeout) {
        // This is the HttpClient's own deadline. bounded() adds a second, caller-visible one.
        return HttpRequest.newBuilder(uri).timeout(timeout).header("User-Agent", USER_AGENT);
    }

    /**
     * Sends a request and completes with its UTF-8 answer, failing when no
     * complete answer arrives within the deadline or the body exceeds the cap.
     */
    static CompletableFuture<HttpResponse<String>> send(HttpRequest request, Duration deadline) {
        return send(request, deadline, MAX_BODY_BYTES);
    }

    static CompletableFuture<HttpResponse<String>> send(HttpRequest request, Duration deadline, int maxBytes) {
        CompletableFuture<HttpResponse<String>> exchange;
        try {
            // The limiting handler fails the exchange once the body passes maxBytes.
            exchange = Holder.CLIENT.sendAsync(request, HttpResponse.BodyHandlers.limiting(
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8), maxBytes));
        } catch (RuntimeException e) {
            // sendAsync can throw synchronously; turning that into a failed future gives callers a
            // single failure path.
            return CompletableFuture.failedFuture(e);
        }
        // The label holds only the method and path, with no host or query, for the timeout
        // message.
        return bounded(exchange, deadline, request.method() + " " + request.uri().getPath());
    }

    /**
     * Mirrors one already-started exchange to a caller-visible deadline.
     * Whichever finishes first wins; a timeout or a cancelled result cancels
     * the exchange, and a finished exchange cancels the timer.
     */
    static <T> CompletableFuture<T> bounded(CompletableFuture<T> exchange,
                                            Duration deadline, String what) {
        CompletableFuture<T> result = new CompletableFuture<>();
        ScheduledFuture<?> timer = NetLoops.group().schedule(() -> {
            // false means the exchange already finished or the caller cancelled, so the exchange
            // is left alone.
            if (!result.completeExceptionally(new HttpTimeoutException(what
                    + " timed out: no complete answer within " + deadline.toMillis() + " ms"))) {
                return;
            }
            exchange.cancel(true);
        }, deadline.toMillis(), TimeUnit.MILLISECONDS);
        exchange.whenComplete((value, error) -> {
            // false: a timer task already running is not interrupted.
            timer.cancel(false);
            if (error != null) {
                // Callers see the real cause rather than a CompletionException wrapper.
                result.completeExceptionally(unwrap(error));
            } else {
                result.complete(value);
            }
        });
        // Caller cancellation reaches the exchange. A timeout is an exceptional completion, not a
        // cancel, so the timer cancels the exchange itself.
        result.whenComplete((value, __) -> {
            if (result.isCancelled()) {
                exchange.cancel(true);
            }
        });
        return result;
    }

    /**
     * The HTTP(S) URI for an endpoint. IPv6 literals get brackets. Plain HTTP
     * uses a resolved address numerically, without its scope id; secure URIs
     * keep the host name for TLS hostname verification.
     */
    static URI uri(InetSocketAddress address, boolean secure, String path) {
        // Plain HTTP dials the already-resolved number, so there is no second DNS lookup.
        String host = !secure && !address.isUnresolved()
                ? address.getAddress().getHostAddress() : address.getHostString();
        int scope = host.indexOf('%');
        // For example, "fe80::1%eth0" becomes "fe80::1", since a raw % cannot appear in a URI
        // host.
        if (!secure && scope >= 0) {
            host = host.substring(0, scope);
        }
        // For example, "::1" becomes "[::1]"; an already-bracketed host is left as is.
        String bracketed = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        URI uri = URI.create((secure ? "https://" : "http://") + bracketed + ":" + address.getPort() + path);
        // URI.create can accept an invalid name as a registry authority and leave getHost() null;
        // that is rejected here.
        if (uri.getHost() == null) {
            throw new IllegalArgumentException(host + " is not a valid host name for a URL");
        }
        return uri;
    }

    static Throwable unwrap(Throwable error) {
        Throwable cause = error;
        // Peels nested wrappers and stops at one that has no cause.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /** A failed exchange reduced to a phrase the player can read. */
    static String describe(Throwable cause) {
        // HttpConnectTimeoutException extends HttpTimeoutException, so it must be tested first.
        if (cause instanceof HttpConnectTimeoutException) {
            return "connect timed out";
        }
        if (cause instanceof HttpTimeoutException) {
            return cause.getMessage() == null ? "timed out" : cause.getMessage();
        }
        if (cause instanceof ConnectException) {
            return "connection refused";
        }
        if (cause instanceof SSLException) {
            // The verifier's phrase (name mismatch, expired, untrusted issuer)
            // is the whole point of a TLS failure.
            return "TLS failed, " + cause.getMessage();
        }
        // Matched by the message prefix of the limiting handler's overflow IOException.
        if (cause instanceof IOException
                && cause.getMessage() != null && cause.getMessage().startsWith("body exceeds capacity")) {
            return "the answer is larger than " + MAX_BODY_BYTES + " bytes";
        }
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    /**
     * An error body is shown, not parsed. Strip it to printable ASCII before it
     * can reach the log: a hostile phrase can carry ANSI escapes and forged lines.
     */
    static String reason(String body) {
        if (body == null || body.isBlank()) {
            return "";
        }
        // The ": " prefix lets callers append the result directly. A blank body yields "" and so
        // appends nothing.
        StringBuilder out = new StringBuilder(": ");
        // The 200-character cap includes the two-character prefix, leaving at most 198 characters
        // of body.
        for (int i = 0; i < body.length() && out.length() < 200; i++) {
            char c = body.charAt(i);
            // Tabs, newlines, escapes and all non-ASCII characters become spaces.
            out.append(c >= 0x20 && c <= 0x7e ? c : ' ');
        }
        return out.toString().stripTrailing();
    }
}
