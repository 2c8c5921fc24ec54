package dev.talrorix.social;

import com.google.gson.JsonElement;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One live connection to Xbox Live's real-time activity service
 * ({@link SocialEndpoints#RTA}).
 *
 * <p>The connection is deliberately thin: it parses frames and forwards events, but the
 * reconnect policy and background threading belong to {@link RtaLink}. Write methods go
 * through a send chain because WebSocket sends must be serialized and may not start
 * while another is in flight.</p>
 */
public final class RtaConnection {

    /** Largest accepted text frame. */
    static final int MAX_FRAME_CHARS = 1 << 20;

    // Sequence numbers start at 1; a subscribe frame echoes its number back.
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * Maps the sequence number of each in-flight subscribe to its future. An entry leaves when the
     * service answers it, when its send fails, or all at once in finish().
     */
    private final Map<Integer, CompletableFuture<Subscribed>> pending = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean closeRequested = new AtomicBoolean();
    /**
     * Holds the fragments of one text message until the last one arrives. It is guarded by its own
     * monitor, not by this object.
     */
    private final StringBuilder partial = new StringBuilder();
    private volatile WebSocket socket;
    /**
     * Tail of the send chain. It is read and replaced only while holding this object's monitor.
     */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);
    private final Listener listener;

    private RtaConnection(Listener listener) {
        this.listener = listener;
    }

    /**
     * Opens the handshake and returns once the WebSocket upgrade completes; frame
     * processing follows asynchronously on the client's executor.
     */
    public static CompletableFuture<RtaConnection> open(
            HttpClient client, URI target, String authorization, String language,
            Duration timeout, Listener listener
    ) {
        // The handler exists before the socket does, so socket stays null until the upgrade
        // completes. Until then, every send fails with an IOException.
        RtaConnection connection = new RtaConnection(listener);
        return client.newWebSocketBuilder()
                .header("Authorization", authorization)
                .header("Accept-Language", language)
                .subprotocols("rta.xboxlive.com.V2")
                .connectTimeout(timeout)
                .buildAsync(target, connection.new Handler())
                .thenApply(ws -> {
                    connection.socket = ws;
                    DebugStats.inc("social.rta.opened");
                    return connection;
                });
    }

    /**
     * Subscribes to {@code resource} and completes with the subscription id plus the
     * service's data snapshot, or fails with {@link SubscribeException} on an explicit
     * refusal / {@link IOException} when the socket dies first.
     */
    public CompletableFuture<Subscribed> subscribe(String resource) {
        // incrementAndGet returns the new value, so the first frame carries sequence 1.
        int seq = sequence.incrementAndGet();
        CompletableFuture<Subscribed> result = new CompletableFuture<>();
        // Registered before sending, so a reply that arrives on another thread before send returns
        // still finds its future.
        pending.put(seq, result);
        send(RtaFrames.subscribe(seq, resource)).whenComplete((ignored, error) -> {
            if (error != null) {
                // Runs only when the send itself fails. After a successful send, completion is
                // left to dispatch() or finish().
                pending.remove(seq);
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /** Best-effort unsubscribe; the caller decides whether the outcome matters. */
    public void unsubscribe(int subscriptionId) {
        if (closed.get()) {
            return;
        }
        send(RtaFrames.unsubscribe(sequence.incrementAndGet(), subscriptionId));
    }

    public boolean isOpen() {
        return !closed.get();
    }

    /**
     * Requests a graceful close. The close frame may remain pending for a bounded period;
     * callers can rely on {@link Listener#onClosed} as the authoritative completion event.
     */
    public void close() {
        // Only the first call proceeds. Later calls return at once, even while the first is still
        // closing.
        if (!closeRequested.compareAndSet(false, true)) {
            return;
        }
        WebSocket ws = socket;
        // With no socket yet, or after the connection already finished, there is nothing to flush.
        // finish() is a no-op if it already ran.
        if (ws == null || closed.get()) {
            finish(true, "closed");
            return;
        }
        CompletableFuture<?> pendingSends;
        synchronized (this) {
            pendingSends = sending;
        }
        // Waits for queued sends, ignoring their failures, so the close frame never starts while a
        // text send is running. The 2-second bound covers both the wait and the close frame.
        pendingSends.handle((ignored, error) -> null)
                .thenCompose(ignored -> ws.sendClose(WebSocket.NORMAL_CLOSURE, ""))
                .orTimeout(2, TimeUnit.SECONDS)
                .whenComplete((ignored, error) -> {
                    // Runs whether the close frame was sent, failed or timed out, so the socket
                    // never outlives the 2-second bound.
                    ws.abort();
                    finish(true, "closed");
                });
    }

    /**
     * Synchronized so two callers cannot chain onto the same tail and start overlapping sends.
     */
    private synchronized CompletableFuture<?> send(String text) {
        WebSocket ws = socket;
        if (ws == null || closed.get()) {
            return CompletableFuture.failedFuture(new IOException("The RTA connection is closed"));
        }
        // sendText may not be invoked while a previous send is still running; chaining
        // makes that impossible.
        CompletableFuture<?> next = sending.handle((ignored, error) -> null)
                .thenCompose(ignored -> ws.sendText(text, true));
        sending = next;
        return next;
    }

    /**
     * Only the first caller fails the pending subscribes and notifies the listener. A listener
     * exception is logged so it cannot escape into a WebSocket callback.
     */
    private void finish(boolean requested, String why) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        IOException gone = new IOException("The RTA connection closed: " + why);
        pending.values().forEach(future -> future.completeExceptionally(gone));
        pending.clear();
        if (!requested) {
            DebugStats.inc("social.rta.lost");
        }
        try {
            listener.onClosed(requested, why);
        } catch (RuntimeException e) {
            Talrorix.LOG.debug("RTA close listener failed", e);
        }
    }

    private void dispatch(String text) {
        switch (RtaFrames.parse(text)) {
            case RtaFrames.Frame.Subscribed ok -> {
                // A reply whose sequence is no longer pending, for example one already failed by a
                // send error, is dropped.
                CompletableFuture<Subscribed> future = pending.remove(ok.sequence());
                if (future != null) {
                    future.complete(new Subscribed(ok.subscriptionId(), ok.data()));
                }
            }
            case RtaFrames.Frame.SubscribeFailed failed -> {
                CompletableFuture<Subscribed> future = pending.remove(failed.sequence());
                if (future != null) {
                    future.completeExceptionally(new SubscribeException(
                            failed.status(), "RTA subscribe refused with status " + failed.status()));
                }
            }
            // The subscription id is not checked here; filtering is left to the listener.
            case RtaFrames.Frame.Event event -> listener.onEvent(event.subscriptionId(), event.data());
            case RtaFrames.Frame.Resync ignored -> listener.onResync();
            case RtaFrames.Frame.Unsubscribed ignored -> { }
            case RtaFrames.Frame.Unknown ignored -> { }
        }
    }

    /** Callbacks fire on WebSocket-client executor threads; implementations must hand off. */
    public interface Listener {
        void onEvent(int subscriptionId, JsonElement data);

        void onResync();

        void onClosed(boolean requested, String why);
    }

    /** The service's answer to a subscribe: the id later events quote, plus the data snapshot. */
    public record Subscribed(int subscriptionId, JsonElement data) { }

    /**
     * A subscribe the service answered with a non-zero status. {@link #retryable()} flags
     * only the throttle / unavailable ones.
     */
    public static final class SubscribeException extends IOException {
        private final int status;

        SubscribeException(int status, String message) {
            super(message);
            this.status = status;
        }

        public int status() {
            return status;
        }

        /** Throttled or service-unavailable - trying again later can succeed; anything else cannot. */
        public boolean retryable() {
            return status == RtaFrames.THROTTLED || status == RtaFrames.SERVICE_UNAVAILABLE;
        }
    }

    private final class Handler implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket webSocket) {
            // Demand of one. Each onText requests the next message only after handling the current
            // one.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            String complete = null;
            synchronized (partial) {
                // The limit counts the whole assembled message across fragments: 1 << 20 =
                // 1,048,576 chars.
                if (partial.length() + data.length() > MAX_FRAME_CHARS) {
                    partial.setLength(0);
                    webSocket.abort();
                    // No further message is requested after the abort. The close counts as
                    // requested only if close() had already begun.
                    finish(closeRequested.get(), "oversized frame");
                    return null;
                }
                partial.append(data);
                if (last) {
                    complete = partial.toString();
                    partial.setLength(0);
                }
            }
            if (complete != null) {
                try {
                    // Only a message's final fragment yields a complete text, so dispatch sees
                    // whole JSON messages.
                    dispatch(complete);
                } catch (RuntimeException e) {
                    // A failing frame handler must not take the connection down with it.
                    Talrorix.LOG.debug("RTA frame handler failed", e);
                }
            }
            // Requested after dispatch, so the next message is never delivered while this one is
            // still being handled.
            webSocket.request(1);
            // The data was copied into partial, so returning null lets the client reuse it
            // immediately.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // The status code becomes the reason text, for example "status 1000".
            finish(closeRequested.get(), "status " + statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Only the exception's simple class name is kept as the reason.
            finish(closeRequested.get(), error.getClass().getSimpleName());
        }
    }
}
