/*
 * Maintains one session-directory connections subscription over a replaceable RtaConnection,
 * rebuilding it after a drop and on a refresh timer. connect() opens and subscribes on the
 * caller's thread, then installs the result under the object lock. From then on, socket callbacks
 * hop onto the executor: event() turns matching events or resyncs into taps, and lost() clears the
 * socket and schedules reconnect(). The monitor guards connection, subscriptionId, failures,
 * closed and timer, and each handler checks the socket it came from against the installed one, so
 * callbacks from replaced sockets are ignored. close() is terminal: after it, no connect,
 * reconnect or refresh installs a socket.
 */
package dev.talrorix.social;

import com.google.gson.JsonElement;

import dev.talrorix.Talrorix;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.WebSocketHandshakeException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Keeps one RTA subscription alive until its caller closes it.
 *
 * <ul>
 *   <li><b>Proactive refresh</b> at {@link #PROACTIVE_RECONNECT_MS} (90 min): a new socket
 *       is opened and installed before the old one is closed.</li>
 *   <li><b>Server-requested resync</b> is reported as a tap. A dropped socket is reopened
 *       with jittered backoff; a freshly opened socket is not used until its subscription
 *       has been acknowledged.</li>
 *   <li><b>Authorization refresh</b> on an upgrade 401: invalidate the cached Xbox Live
 *       authorization, then try once more.</li>
 * </ul>
 *
 * <p>Every socket event is dispatched onto the supplied executor, because the frame
 * handler may never block inside a WebSocket callback. Callback methods therefore run on
 * that executor.</p>
 */
public final class RtaLink {
    /** Connect and subscribe must each answer within this bound. */
    static final Duration OPEN_TIMEOUT = Duration.ofSeconds(10);
    /** Proactive refresh interval. */
    static final long PROACTIVE_RECONNECT_MS = 90L * 60L * 1000L;
    /**
     * Caps the backoffMs base. One second doubled per failure would reach 64 s at six failures, so
     * this 60 s cap applies once the failure count is six or more.
     */
    static final long MAX_BACKOFF_MS = 60_000L;

    public interface Callbacks {
        /** A pushed tap to reread. */
        void onTap();

        /** A new socket replaced the previous one under this connection id. */
        void onNewConnection(String connectionId);
    }

    /**
     * Result of one successful open: the socket, the subscription id that events must match, and
     * the connection id handed to callers.
     */
    private record Opened(RtaConnection connection, int subscriptionId, String connectionId) { }

    private final XboxHttp http;
    private final XboxCredentials credentials;
    private final ScheduledExecutorService executor;
    private final Callbacks callbacks;
    /**
     * Refresh delay. The package-private constructor lets it differ from PROACTIVE_RECONNECT_MS.
     */
    private final long proactiveMs;

    /**
     * Installed socket. It is null before connect, after a drop and after close.
     */
    private RtaConnection connection;
    /**
     * -1 means nothing is installed. event() compares non-negative incoming ids against this
     * value.
     */
    private int subscriptionId = -1;
    /**
     * Consecutive failed reconnect or refresh attempts, fed into backoffMs. install() resets it to
     * zero.
     */
    private int failures;
    private boolean closed;
    /**
     * Pending refresh or reconnect task, cancelled by install, scheduleReconnect and close before
     * a replacement is scheduled.
     */
    private ScheduledFuture<?> timer;

    public RtaLink(XboxHttp http, XboxCredentials credentials, ScheduledExecutorService executor,
            Callbacks callbacks) {
        this(http, credentials, executor, callbacks, PROACTIVE_RECONNECT_MS);
    }

    RtaLink(XboxHttp http, XboxCredentials credentials, ScheduledExecutorService executor,
            Callbacks callbacks, long proactiveMs) {
        this.http = http;
        this.credentials = credentials;
        this.executor = executor;
        this.callbacks = callbacks;
        this.proactiveMs = proactiveMs;
    }

    /**
     * Blocks for up to OPEN_TIMEOUT per await (socket upgrade, then subscribe), possibly twice
     * after a 401. Returns the connection id taken from the subscription snapshot.
     */
    public String connect() throws IOException {
        Opened opened;
        try {
            opened = open();
        } catch (WebSocketHandshakeException e) {
            // Only a 401 response earns the single retry. Any other refused upgrade, or one
            // without a response, is wrapped and thrown. A failure of the retry itself propagates
            // unchanged.
            if (e.getResponse() == null || e.getResponse().statusCode() != 401) {
                throw new IOException("The RTA upgrade was refused", e);
            }
            credentials.invalidateXboxLive();
            opened = open();
        }
        // A cancellation that raced the handshake must not leave an unrequested ConnectionId
        // active. Installation itself is atomic against close().
        synchronized (this) {
            if (closed) {
                opened.connection().close();
                throw new InterruptedIOException("The join was cancelled");
            }
            install(opened);
        }
        return opened.connectionId();
    }

    /**
     * Sets closed under the lock so a racing connect, reconnect or proactive call closes its fresh
     * socket instead of installing it. The unsubscribe and close then run outside the lock.
     */
    public void close() {
        RtaConnection old;
        int sub;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (timer != null) {
                timer.cancel(false);
            }
            old = connection;
            sub = subscriptionId;
            connection = null;
        }
        if (old != null) {
            // The unsubscribe is queued on the connection's send chain before close(), so its
            // frame goes out ahead of the close frame.
            if (sub >= 0) {
                old.unsubscribe(sub);
            }
            old.close();
        }
    }

    /**
     * Mints the authorization, connects and subscribes - on the caller's thread.
     */
    private Opened open() throws IOException {
        String authorization = credentials.xboxLiveAuthorization();
        // The listener is built before the socket exists, so handlers read it through this
        // one-slot array. A handler that runs before the slot is filled sees null and returns.
        RtaConnection[] holder = new RtaConnection[1];
        RtaConnection.Listener listener = new RtaConnection.Listener() {
            @Override
            public void onEvent(int subscription, JsonElement data) {
                // Any event prompts a reread, so the payload is never parsed.
                executor.execute(() -> event(holder[0], subscription));
            }

            @Override
            public void onResync() {
                // Passing -1 skips the id check in event(), so a resync taps whatever subscription
                // is installed.
                executor.execute(() -> event(holder[0], -1));
            }

            @Override
            public void onClosed(boolean requested, String why) {
                // Closes that follow RtaConnection.close() report requested and are not treated as
                // loss.
                if (!requested) {
                    executor.execute(() -> lost(holder[0], why));
                }
            }
        };
        URI target = http.target(credentials, SocialEndpoints.RTA);
        RtaConnection opened = await(RtaConnection.open(http.client(), target, authorization,
                http.acceptLanguage(), OPEN_TIMEOUT, listener));
        holder[0] = opened;
        RtaConnection.Subscribed subscribed;
        try {
            // Subscribing gets its own OPEN_TIMEOUT bound. On failure the just-opened socket is
            // closed so it is not left running.
            subscribed = await(opened.subscribe("https://sessiondirectory.xboxlive.com/connections/"));
        } catch (IOException subscribeFailure) {
            opened.close();
            throw subscribeFailure;
        }
        // A snapshot without a usable connection id fails the open just like a refused subscribe.
        String id = RtaFrames.connectionId(subscribed.data());
        if (id == null) {
            opened.close();
            throw new IOException("The RTA subscription carried no connection id");
        }
        return new Opened(opened, subscribed.subscriptionId(), id);
    }

    /**
     * Called only while holding the monitor. Resets failures and restarts the refresh timer,
     * replacing any pending reconnect or refresh task. It does not close the previous socket.
     */
    private void install(Opened opened) {
        connection = opened.connection();
        subscriptionId = opened.subscriptionId();
        failures = 0;
        if (timer != null) {
            timer.cancel(false);
        }
        timer = executor.schedule(this::proactive, proactiveMs, TimeUnit.MILLISECONDS);
    }

    private void event(RtaConnection from, int subscription) {
        synchronized (this) {
            // Drops callbacks from replaced or dropped sockets, and events for any other
            // subscription id.
            if (closed || from == null || from != connection) {
                return;
            }
            if (subscription >= 0 && subscription != subscriptionId) {
                return;
            }
        }
        DebugStats.inc("social.rta.taps");
        callbacks.onTap();
    }

    /**
     * Only a drop of the installed socket counts. Clearing connection first means later callbacks
     * from that socket are ignored.
     */
    private void lost(RtaConnection from, String why) {
        synchronized (this) {
            if (closed || from == null || from != connection) {
                return;
            }
            connection = null;
            subscriptionId = -1;
        }
        Talrorix.LOG.debug("The Xbox RTA connection dropped ({}); reconnecting", why);
        scheduleReconnect();
    }

    private synchronized void scheduleReconnect() {
        if (closed) {
            return;
        }
        // The post-increment lengthens each successive wait. A count of 3 gives an 8000 ms base,
        // i.e. a delay of 6400 to 9600 ms.
        long delay = backoffMs(failures++);
        if (timer != null) {
            timer.cancel(false);
        }
        timer = executor.schedule(this::reconnect, delay, TimeUnit.MILLISECONDS);
    }

    static long backoffMs(int failures) {
        long base = Math.min(MAX_BACKOFF_MS, 1_000L << Math.min(failures, 6));
        // Jitter spreads the delay over 80% to 120% of the base. For example, failures=2 gives a
        // 4000 ms base and a delay of 3200 to 4800 ms.
        double jitter = 0.8 + ThreadLocalRandom.current().nextDouble() * 0.4;
        return Math.round(base * jitter);
    }

    /**
     * Runs on the executor after lost() has cleared the socket. A failure reschedules itself with
     * a longer delay; success announces the new connection id.
     */
    private void reconnect() {
        Opened opened;
        try {
            opened = open();
        } catch (IOException e) {
            Talrorix.LOG.debug("The Xbox RTA reconnect failed: {}", e.toString());
            DebugStats.inc("social.rta.reconnectFailures");
            scheduleReconnect();
            return;
        }
        synchronized (this) {
            if (closed) {
                opened.connection().close();
                return;
            }
            install(opened);
        }
        DebugStats.inc("social.rta.reconnects");
        callbacks.onNewConnection(opened.connectionId());
    }

    /**
     * Opens the replacement while the old socket keeps serving, installs it, and only then closes
     * the old one. The switch therefore never leaves the link without an acknowledged
     * subscription.
     */
    private void proactive() {
        RtaConnection old;
        synchronized (this) {
            if (closed) {
                return;
            }
            old = connection;
        }
        Opened opened;
        try {
            opened = open();
        } catch (IOException e) {
            Talrorix.LOG.debug("The Xbox RTA refresh failed: {}", e.toString());
            synchronized (this) {
                // If the socket changed meanwhile (dropped or replaced), that path already owns
                // the timer, so no retry is scheduled here.
                if (!closed && connection == old) {
                    // Retry without disturbing the still-working socket.
                    timer = executor.schedule(this::proactive, backoffMs(failures++), TimeUnit.MILLISECONDS);
                }
            }
            return;
        }
        synchronized (this) {
            if (closed) {
                opened.connection().close();
                return;
            }
            install(opened);
        }
        callbacks.onNewConnection(opened.connectionId());
        // old can be null when a drop cleared the connection before this refresh read it.
        if (old != null) {
            old.close();
        }
    }

    /**
     * Waits up to OPEN_TIMEOUT and maps every outcome to IOException. Interruption and timeout
     * also cancel the future.
     */
    private static <T> T await(CompletableFuture<T> future) throws IOException {
        try {
            return future.get(OPEN_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while connecting to Xbox Live");
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new IOException("Xbox Live's real-time service did not answer in time");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Handshake failures are rethrown unchanged so connect() can read the 401 status from
            // the response.
            if (cause instanceof WebSocketHandshakeException handshake) {
                throw handshake;
            }
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException("Could not connect to Xbox Live's real-time service", cause);
        }
    }
}
