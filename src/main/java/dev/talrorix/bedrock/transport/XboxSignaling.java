package dev.talrorix.bedrock.transport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.XboxSignalingKind;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.cloudburstmc.netty.channel.nethernet.signaling.IceServerInfo;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetSignaling;

/**
 * NetherNet signaling through the Xbox Live service, either over JSON-RPC 2.0 or over the framed
 * bridge protocol. The wire work is nethernet-java's; this class settles which peer may answer, so a
 * third device on the service cannot walk off with the handshake.
 *
 * <p>The two services want different addressing: JSON-RPC takes the remote id as a string in
 * {@code toPlayerId}, while the bridge takes it in {@code To}, as a number when it is all digits.
 * The remote enters as a string and {@link #networkIdJson(String)} moves it across.
 */
public final class XboxSignaling implements NetherNetClientSignaling {
    /** The User-Agent sent with the socket handshake. */
    static final String USER_AGENT = "libHttpClient/1.0.0.0";

    /** Bound on opening the socket and receiving the TURN credentials. */
    public static final Duration OPEN_TIMEOUT = Duration.ofSeconds(10);

    /** The window after CONNECTREQUEST in which candidates count as early; later ones are counted. */
    static final long CANDIDATE_WINDOW_MS = 3000L;

    /** Largest text message accepted from the service. */
    private static final int MAX_MESSAGE_CHARS = 64 * 1024;

    /** Per-connection queue bound, so a host that never answers cannot grow us without limit. */
    private static final int MAX_HELD = 32;

    /** How long a JSON-RPC request waits for its reply. */
    private static final long REQUEST_TIMEOUT_S = 30;

    private static final String JSON_RPC = "2.0";
    private static final String TURN_AUTH = "Signaling_TurnAuth_v1_0";
    private static final String SEND_MESSAGE = "Signaling_SendClientMessage_v1_0";
    private static final String RECEIVE_MESSAGE = "Signaling_ReceiveMessage_v1_0";
    private static final String PING = "System_Ping_v1_0";
    private static final String PONG = "System_Pong_v1_0";
    private static final String WEBRTC = "Signaling_WebRtc_v1_0";
    private static final String DELIVERY = "Signaling_DeliveryNotification_V1_0";

    /**
     * Why the channel did not open. {@link #SIGN_IN} is actionable: the service refused the
     * access token.
     */
    public enum Failure { SIGN_IN, SERVICE_UNREACHABLE, TURN_AUTH, PEER_NOT_FOUND, CONNECT_ERROR }

    /** The open failure the status reporter reads after nethernet's generic {@code IOException}. */
    public record Problem(Failure failure, int code, String detail) {}

    /** One daemon thread for open deadlines, the keepalive and delayed aborts. */
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(
            r -> {
                Thread thread = new Thread(r, "Talrorix Xbox signaling");
                // As a daemon thread, the timer never keeps the JVM alive.
                thread.setDaemon(true);
                return thread;
            });

    private final XboxSignalingKind kind;
    private final URI endpoint;
    private final String localNetworkId;
    private final String authorization;
    private final String remoteId;
    private final Duration openTimeout;

    /** Shared by every signaling instance. */
    private static final class Holder {
        /**
         * Built on first use and shared; redirects are never followed, so the Authorization header
         * goes only to the endpoint that was checked.
         */
        static final HttpClient CLIENT = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(OPEN_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Guards closed, connected, socket, sendChain and the candidate bookkeeping across threads.
     */
    private final Object lock = new Object();

    /** JSON-RPC requests awaiting their reply, keyed by message id. */
    private final Map<String, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();

    private final Map<String, NetherNetSignaling.SignalHandler> handlers = new ConcurrentHashMap<>();

    /** Outgoing CONNECTREQUEST sent at, for the candidate window, keyed by connection id. */
    private final Map<String, Long> offered = new ConcurrentHashMap<>();

    /** Candidates queued behind our own CONNECTREQUEST. */
    private final Map<String, List<String>> heldOutgoing = new ConcurrentHashMap<>();

    /** Incoming candidates held until the host's answer arrives, keyed by connection id. */
    private final Map<String, List<String>> heldIncoming = new ConcurrentHashMap<>();

    /** Connection ids that have answered; a later answer for one is dropped. */
    private final Set<String> answered = ConcurrentHashMap.newKeySet();

    private final StringBuilder partial = new StringBuilder();
    private volatile CompletableFuture<List<IceServerInfo>> connected;

    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);
    private volatile WebSocket socket;
    private volatile boolean closed;
    private volatile NetherNetClientSignaling.FailureHandler failure;
    private volatile Problem problem;
    private volatile Consumer<ServerIdentity.Outcome> onAnswer;

    private volatile ScheduledFuture<?> keepalive;

    public XboxSignaling(XboxSignalingKind kind, URI endpoint, String localNetworkId,
            String authorization, String remoteId) {
        this(kind, endpoint, localNetworkId, authorization, remoteId, OPEN_TIMEOUT);
    }

    /** The open bound is injectable so a test can pin the timeout state. */
    XboxSignaling(XboxSignalingKind kind, URI endpoint, String localNetworkId,
            String authorization, String remoteId, Duration openTimeout) {
        this.openTimeout = openTimeout;
        this.kind = kind;
        this.endpoint = endpoint;
        this.localNetworkId = localNetworkId;
        this.authorization = authorization;
        this.remoteId = remoteId;
    }

    /** JSON-RPC posts to the collection; the bridge keys the connection by device id in the path. */
    public static URI endpoint(XboxSignalingKind kind, URI base, String localNetworkId) {
        String root = base.toString().endsWith("/")
                ? base.toString().substring(0, base.toString().length() - 1)
                : base.toString();
        return URI.create(kind == XboxSignalingKind.JSON_RPC
                ? root + "/ws/v1.0/messaging/connect"
                : root + "/ws/v1.0/signaling/" + localNetworkId);
    }

    /** Hears each host certificate as the answer arrives. Must be set before the channel opens. */
    public void onAnswer(Consumer<ServerIdentity.Outcome> callback) {
        this.onAnswer = callback;
    }

    /** Why the channel failed, or {@code null} while it has not. */
    public Problem problem() {
        return problem;
    }

    public XboxSignalingKind kind() {
        return kind;
    }

    /**
     * Opens the socket and awaits the TURN servers that prove the service admitted this identity.
     * Lazy so a caller can install handlers and {@link #onAnswer} before traffic flows. If the
     * future is cancelled the signaling is closed.
     */
    public CompletableFuture<List<IceServerInfo>> start() {
        CompletableFuture<List<IceServerInfo>> result;
        synchronized (lock) {
            // Checking and assigning under the lock makes concurrent callers share one future.
            // After close, every call fails.
            if (closed) return CompletableFuture.failedFuture(
                    new IllegalStateException("This signaling is closed"));
            if (connected != null) return connected;
            connected = result = new CompletableFuture<>();
        }
        result.whenComplete((servers, error) -> {
            // A caller cancelling the open future tears down the whole signaling.
            if (result.isCancelled()) close();
        });

        try {
            // The endpoint check runs before any timer or socket exists, so a refused endpoint
            // leaves nothing to clean up.
            ServiceEndpoints.checkAllowed(endpoint);
        } catch (IOException e) {
            failOpen(new Problem(Failure.SERVICE_UNREACHABLE, -1, e.getMessage()), e);
            return result;
        }

        // Bounds the wait for the TURN credentials, so the open future never stays pending.
        ScheduledFuture<?> deadline = TIMERS.schedule(() -> failOpen(
                new Problem(Failure.SERVICE_UNREACHABLE, -1,
                        "no TURN credentials within " + openTimeout.toMillis() + " ms"),
                new HttpTimeoutException("signaling timed out")),
                openTimeout.toMillis(), TimeUnit.MILLISECONDS);
        // The deadline is dropped on every outcome, including success and cancellation.
        result.whenComplete((servers, error) -> deadline.cancel(false));

        CompletableFuture<WebSocket> opening;
        try {
            opening = Holder.CLIENT.newWebSocketBuilder()
                    .connectTimeout(openTimeout)
                    .header("Authorization", authorization)
                    .header("User-Agent", USER_AGENT)
                    .header("session-id", UUID.randomUUID().toString())
                    .header("request-id", UUID.randomUUID().toString())
                    .buildAsync(endpoint, new Listener());
        } catch (RuntimeException e) {
            failOpen(new Problem(Failure.SERVICE_UNREACHABLE, -1, describe(e)), e);
            return result;
        }
        // Only failure is handled here. Success continues in Listener.onOpen.
        opening.whenComplete((ws, error) -> {
            if (error != null) {
                failOpen(classify(SignalingHttp.unwrap(error)), SignalingHttp.unwrap(error));
            }
        });
        return result;
    }

    /** A handshake refusal reports the HTTP status; anything else reports only the unwrapped cause. */
    private static Problem classify(Throwable error) {
        if (error instanceof WebSocketHandshakeException refused && refused.getResponse() != null) {
            int status = refused.getResponse().statusCode();
            // 403 is treated like 401: the token was refused, so signing in again is the remedy.
            Failure failure = status == 401 || status == 403
                    ? Failure.SIGN_IN : Failure.SERVICE_UNREACHABLE;
            return new Problem(failure, status, "the signaling service answered HTTP " + status);
        }
        return new Problem(Failure.SERVICE_UNREACHABLE, -1, describe(error));
    }

    /** The underlying cause, not the wrapper's name. */
    private static String describe(Throwable error) {
        return SignalingHttp.describe(error);
    }

    private void failOpen(Problem why, Throwable cause) {
        CompletableFuture<List<IceServerInfo>> gate = connected;
        // Once the open future has settled, a later failure neither overwrites the problem nor
        // aborts the socket.
        if (gate == null || gate.isDone()) return;
        problem = why;
        // The count and the abort happen only for the call that actually failed the future, so
        // racing failures count once.
        if (gate.completeExceptionally(new IOException("Xbox signaling: " + why.detail(), cause))) {
            DebugStats.inc("net.xbox.signalingFailures");
            abortSocket();
        }
    }

    /** Socket open: start the keepalive and, for JSON-RPC, ask for the TURN credentials. */
    private void onOpened() {
        if (kind == XboxSignalingKind.JSON_RPC) {
            // JSON-RPC pings start after 30 s and repeat every 50 s. Their replies are not read.
            keepalive = TIMERS.scheduleAtFixedRate(
                    () -> request(PING, new JsonObject()), 30, 50, TimeUnit.SECONDS);
            request(TURN_AUTH, new JsonObject()).whenComplete((answer, error) -> {
                if (error != null) failOpen(new Problem(Failure.TURN_AUTH, -1,
                        "TURN credentials refused: " + SignalingHttp.unwrap(error).getMessage()), error);
                else completeOpen(turnServers(answer));
            });
        } else {
            // The bridge keepalive is a Type 0 frame every five seconds.
            keepalive = TIMERS.scheduleAtFixedRate(() -> {
                JsonObject ping = new JsonObject();
                ping.addProperty("Type", 0);
                sendText(ping.toString());
            }, 5, 5, TimeUnit.SECONDS);
        }
    }

    private void completeOpen(List<IceServerInfo> servers) {
        CompletableFuture<List<IceServerInfo>> gate = connected;
        // Only the first set of credentials opens the channel; a later Type 2 frame changes
        // nothing.
        if (gate != null && gate.complete(servers)) {
            DebugStats.note("net.xbox.turnServers", Integer.toString(servers.size()));
        }
    }

    /** The channel is the connection, so this only opens it. */
    @Override
    public CompletableFuture<List<IceServerInfo>> connect(SocketAddress remoteAddress) {
        return start();
    }

    /**
     * Routes one NetherNet control message to the host. Candidates sent before their
     * CONNECTREQUEST are held and flushed right after it.
     */
    @Override
    public void sendSignal(String targetNetworkId, String data) {
        // A signal cannot be sent until the socket has opened, nor after it has closed.
        if (!isActive()) throw new IllegalStateException("The Xbox signaling socket is not open");
        NetherNetConstants.Signal signal = NetherNetConstants.parseSignal(data);
        if (signal == null) {
            throw new IllegalArgumentException("Not a NetherNet signal");
        }

        List<String> flush = null;
        synchronized (lock) {
            String id = signal.connectionId();
            switch (signal.type()) {
                case "CONNECTREQUEST" -> {
                    // Recording the send time also ends holding for this id, so later candidates
                    // go straight out.
                    offered.put(id, System.currentTimeMillis());
                    // Candidates queued before this request go out right after it, never before
                    // it. A repeated CONNECTREQUEST finds nothing left to flush.
                    flush = heldOutgoing.remove(id);
                }
                case "CANDIDATEADD" -> {
                    Long offeredAt = offered.get(id);
                    if (offeredAt == null) {
                        List<String> held = heldOutgoing.computeIfAbsent(id, key -> new ArrayList<>());
                        // Past MAX_HELD a candidate is dropped silently. Returning here means
                        // nothing is sent for it now.
                        if (held.size() < MAX_HELD) held.add(data);
                        return;
                    }
                    // A late candidate is only counted; it is still sent.
                    if (System.currentTimeMillis() - offeredAt > CANDIDATE_WINDOW_MS) {
                        DebugStats.inc("net.xbox.lateCandidates");
                    }
                }
                default -> {
                }
            }
            // Sending inside the lock keeps the request and its flushed candidates together, ahead
            // of any other signal sent at the same moment.
            transmit(targetNetworkId, data);
            if (flush != null) for (String held : flush) transmit(targetNetworkId, held);
        }
    }

    private void transmit(String target, String data) {
        DebugStats.inc("net.xbox.signalsOut");
        if (kind == XboxSignalingKind.JSON_RPC) {
            // The signal rides as a JSON-RPC WebRTC message inside the send request.
            JsonObject inner = new JsonObject();
            JsonObject innerParams = new JsonObject();
            innerParams.addProperty("netherNetId", localNetworkId);
            innerParams.addProperty("message", data);
            inner.add("params", innerParams);
            inner.addProperty("jsonrpc", JSON_RPC);
            inner.addProperty("method", WEBRTC);
            request(SEND_MESSAGE, sendParams(target, inner.toString()))
                    .whenComplete((answer, error) -> {
                        if (error != null) DebugStats.inc("net.xbox.sendErrors");
                    });
        } else {
            JsonObject frame = new JsonObject();
            frame.addProperty("Type", 1);
            frame.add("To", networkIdJson(target));
            frame.addProperty("Message", data);
            sendText(frame.toString());
        }
    }

    /**
     * Addresses one peer on the bridge: an all-digit id of up to 20 digits goes as a JSON number,
     * carried through {@link BigInteger} so it is never widened through double; anything else goes
     * as a string.
     */
    static JsonElement networkIdJson(String id) {
        // "12345678901234567890" has 20 digits, is larger than Long.MAX_VALUE, and still goes out
        // as a JSON number. "abc" or a 21-digit id goes out as a string, and null goes out as an
        // empty string.
        if (id == null || id.isEmpty() || id.length() > 20 || !id.chars().allMatch(Character::isDigit)) {
            return new JsonPrimitive(id == null ? "" : id);
        }
        return new JsonPrimitive(new BigInteger(id));
    }

    private static JsonObject sendParams(String toPlayerId, String message) {
        JsonObject params = new JsonObject();
        params.addProperty("toPlayerId", toPlayerId);
        params.addProperty("messageId", UUID.randomUUID().toString());
        params.addProperty("message", message);
        return params;
    }

    @Override
    public void setSignalHandler(String connectionId, NetherNetSignaling.SignalHandler handler) {
        handlers.put(connectionId, handler);
    }

    @Override
    public void removeSignalHandler(String connectionId) {
        handlers.remove(connectionId);
    }

    @Override
    public void setFailureHandler(NetherNetClientSignaling.FailureHandler handler) {
        this.failure = handler;
    }

    @Override
    public String getLocalNetworkId() {
        return localNetworkId;
    }

    @Override
    public boolean isActive() {
        WebSocket ws = socket;
        return !closed && ws != null && !ws.isOutputClosed();
    }

    @Override
    public void close() {
        WebSocket ws;
        synchronized (lock) {
            // Setting closed under the lock makes sendText and onOpen see it before they use the
            // socket.
            if (closed) return;
            closed = true;
            ws = socket;
        }
        ScheduledFuture<?> ping = keepalive;
        if (ping != null) ping.cancel(false);
        // A waiter on a dead channel hears why, not a bare cancellation.
        CompletableFuture<List<IceServerInfo>> gate = connected;
        // This does nothing if the open already settled.
        if (gate != null) gate.completeExceptionally(new IOException("Xbox signaling closed"));
        IOException gone = new IOException("Xbox signaling closed");
        pending.values().forEach(future -> future.completeExceptionally(gone));
        pending.clear();
        if (ws != null) {
            try {
                // sendClose may throw on a socket that is already closing; that is ignored.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
            } catch (RuntimeException ignored) {
            }
            // The socket is aborted after 2 s whether or not the service answers the close.
            TIMERS.schedule(ws::abort, 2, TimeUnit.SECONDS);
        }
    }

    private void abortSocket() {
        WebSocket ws = socket;
        if (ws != null) ws.abort();
        ScheduledFuture<?> ping = keepalive;
        if (ping != null) ping.cancel(false);
    }

    void onMessage(String text) {
        JsonObject json;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            // Valid JSON that is not an object is ignored and not counted as a bad frame.
            if (!parsed.isJsonObject()) return;
            json = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            DebugStats.inc("net.xbox.badFrames");
            return;
        }
        // Handlers run inside the guard: a valid object of the wrong shape must not escape the
        // reader and tear the socket from inside onText.
        try {
            if (kind == XboxSignalingKind.JSON_RPC) onRpc(json);
            else onFrame(json);
        } catch (RuntimeException e) {
            DebugStats.inc("net.xbox.badFrames");
            Talrorix.LOG.debug("Unreadable Xbox signaling frame ({})", e.toString());
        }
    }

    private void onRpc(JsonObject json) {
        if (json.has("method")) {
            String method = json.get("method").getAsString();
            JsonElement id = json.get("id");
            switch (method) {
                case RECEIVE_MESSAGE -> {
                    // Acknowledge the request before handling its messages.
                    if (id != null && !id.isJsonNull()) reply(id);
                    JsonElement params = json.get("params");
                    if (params instanceof JsonArray batch) {
                        // Entries of a batch that are not objects are skipped.
                        for (JsonElement item : batch) if (item instanceof JsonObject message) onDelivered(message);
                    } else if (params instanceof JsonObject message) {
                        onDelivered(message);
                    }
                }
                case PING, PONG, DELIVERY -> {
                    // Only a request carrying an id gets a reply; one without an id is a
                    // notification.
                    if (id != null && !id.isJsonNull()) reply(id);
                }
                default -> Talrorix.LOG.debug("Ignoring Xbox signaling request {}", method);
            }
            return;
        }

        JsonElement id = json.get("id");
        if (id == null || id.isJsonNull()) return;
        // Removing the entry means a duplicate reply, or one arriving after the timeout, finds
        // nothing and is ignored.
        CompletableFuture<JsonObject> waiting = pending.remove(id.getAsString());
        if (waiting == null) return;
        if (json.get("error") instanceof JsonObject wire) {
            String message = wire.has("message") ? wire.get("message").getAsString() : "error";
            // Either the error text or a MissingOrExpiredIdentity code marks the host as absent;
            // the waiting request fails in both cases.
            boolean notFound = message.contains("Player not registered");
            if (wire.get("data") instanceof JsonObject details
                    && details.has("Code")
                    && "MissingOrExpiredIdentity".equals(details.get("Code").getAsString())) {
                notFound = true;
            }
            if (notFound) reportFailure(new Problem(Failure.PEER_NOT_FOUND, -1,
                    "the host is not on the signaling service"));
            waiting.completeExceptionally(new IOException(message));
        } else {
            waiting.complete(json.get("result") instanceof JsonObject result ? result : new JsonObject());
        }
    }

    private void onDelivered(JsonObject message) {
        String from = message.has("From") ? message.get("From").getAsString() : "";
        // A message without an Id gets a fresh one, so it can still be acknowledged.
        String id = message.has("Id") ? message.get("Id").getAsString() : UUID.randomUUID().toString();

        // Tell the sender the message was delivered.
        JsonObject acknowledgement = new JsonObject();
        JsonObject ack = new JsonObject();
        ack.addProperty("messageId", id);
        acknowledgement.add("params", ack);
        acknowledgement.addProperty("jsonrpc", JSON_RPC);
        acknowledgement.addProperty("method", DELIVERY);
        // The delivery notice is sent before the inner message is parsed, so a malformed Message
        // still gets acknowledged; a parse error below is caught in onMessage.
        if (!from.isEmpty()) request(SEND_MESSAGE, sendParams(from, acknowledgement.toString()));

        if (!message.has("Message")) return;
        // The inner message is JSON carried as a string and is parsed a second time.
        JsonElement inner = JsonParser.parseString(message.get("Message").getAsString());
        if (!(inner instanceof JsonObject innerJson) || !innerJson.has("method")) return;
        if (!WEBRTC.equals(innerJson.get("method").getAsString())) return;
        if (innerJson.get("params") instanceof JsonObject params && params.has("message")) {
            dispatch(from, params.get("message").getAsString());
        }
    }

    private void onFrame(JsonObject json) {
        if (!json.has("Type")) return;
        // A non-numeric Type throws here, and onMessage catches it.
        int type = json.get("Type").getAsInt();
        switch (type) {
            // An incoming Type 0 frame is read as the host missing from the service. The Type 0
            // frames we send are only keepalives.
            case 0 -> reportFailure(
                    new Problem(Failure.PEER_NOT_FOUND, -1, "the host is not on the signaling service"));
            case 1 -> {
                if (json.has("Message")) dispatch(
                        json.has("From") ? json.get("From").getAsString() : "",
                        json.get("Message").getAsString());
            }
            case 2 -> {
                if (json.has("Message")) {
                    // Credentials that are not a JSON object still open the channel, with no TURN
                    // servers.
                    JsonElement credentials = JsonParser.parseString(json.get("Message").getAsString());
                    completeOpen(credentials instanceof JsonObject object
                            ? turnServers(object) : List.of());
                }
            }
            default -> {
            }
        }
    }

    void dispatch(String from, String raw) {
        NetherNetConstants.Signal signal = NetherNetConstants.parseSignal(raw);
        if (signal == null) return;
        // NetherNet addresses by connection id, but only the host we addressed may speak on one.
        if (!sameId(from, remoteId)) {
            DebugStats.inc("net.xbox.otherSender");
            return;
        }
        DebugStats.inc("net.xbox.signalsIn");

        String id = signal.connectionId();
        List<String> release = null;
        synchronized (lock) {
            switch (signal.type()) {
                case "CONNECTRESPONSE" -> {
                    // First answer wins and nothing later reaches the handshake.
                    if (!answered.add(id)) return;
                    checkIdentity(signal.payload());
                    // Candidates that arrived before the answer are taken out under the lock and
                    // handed over only after the answer itself.
                    release = heldIncoming.remove(id);
                }
                case "CANDIDATEADD" -> {
                    // A candidate for a connection that has not answered yet is held rather than
                    // delivered, and anything past MAX_HELD is dropped.
                    if (!answered.contains(id)) {
                        List<String> held = heldIncoming.computeIfAbsent(id, key -> new ArrayList<>());
                        if (held.size() < MAX_HELD) held.add(raw);
                        return;
                    }
                }
                case "CONNECTERROR" -> {
                    // The code is recorded, and the CONNECTERROR is still delivered to the handler
                    // below. " 5 " parses to 5, "x" to -1.
                    int code = parseCode(signal.payload());
                    problem = new Problem(Failure.CONNECT_ERROR, code,
                            "the host answered CONNECTERROR " + code);
                    DebugStats.note("net.xbox.connectError", Integer.toString(code));
                }
                default -> {
                }
            }
        }
        // Delivery runs after the lock is released, so handler code never runs while holding it;
        // the answer goes first, then the held candidates in arrival order.
        deliver(id, raw);
        if (release != null) for (String held : release) deliver(id, held);
    }

    private void deliver(String connectionId, String raw) {
        NetherNetSignaling.SignalHandler handler = handlers.get(connectionId);
        if (handler == null) {
            // Never throw into the reader over an unknown connection id.
            Talrorix.LOG.debug("No NetherNet attempt is waiting for a signal on connection {}", connectionId);
            return;
        }
        handler.onSignal(raw);
    }

    private void checkIdentity(String sdp) {
        Consumer<ServerIdentity.Outcome> callback = onAnswer;
        if (callback == null) return;
        try {
            // Certificate validity is judged against the current time in epoch seconds.
            callback.accept(ServerIdentity.check(sdp, Instant.now().getEpochSecond()));
        } catch (RuntimeException e) {
            // Fail open: a failed check only logs.
            Talrorix.LOG.debug("Server identity check failed", e);
        }
    }

    static int parseCode(String payload) {
        try {
            return Integer.parseInt(payload.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean sameId(String a, String b) {
        if (a == null || b == null) return false;
        // Hyphens are stripped and case is ignored, so "AB-12" matches "ab12"; a null on either
        // side never matches.
        return a.replace("-", "").equalsIgnoreCase(b.replace("-", ""));
    }

    private void reportFailure(Problem why) {
        problem = why;
        // The handler is read once, so a concurrent setFailureHandler cannot slip in between the
        // check and the call.
        NetherNetClientSignaling.FailureHandler handler = failure;
        if (handler != null) handler.onFailure(why.detail());
    }

    private void onSocketGone(String why) {
        // Abort the socket too, then fail everything still waiting on it.
        WebSocket ws = socket;
        if (ws != null) ws.abort();
        IOException gone = new IOException("Xbox signaling socket closed: " + why);
        pending.values().forEach(future -> future.completeExceptionally(gone));
        pending.clear();
        ScheduledFuture<?> ping = keepalive;
        if (ping != null) ping.cancel(false);
        // After our own close, waiters are still failed but no failure is reported.
        if (closed) return;
        CompletableFuture<List<IceServerInfo>> gate = connected;
        // Before the open settles, the loss fails the open; after it, the loss goes to the failure
        // handler instead.
        if (gate == null || gate.isDone()) {
            reportFailure(new Problem(Failure.SERVICE_UNREACHABLE, -1, "the socket closed: " + why));
        } else {
            failOpen(new Problem(Failure.SERVICE_UNREACHABLE, -1, "the socket closed: " + why), gone);
        }
    }

    /** JSON-RPC request from us: placed in the registry before the send, so a fast reply cannot race it. */
    private CompletableFuture<JsonObject> request(String method, JsonObject params) {
        String id = UUID.randomUUID().toString();
        JsonObject rpc = new JsonObject();
        rpc.add("params", params);
        rpc.addProperty("jsonrpc", JSON_RPC);
        rpc.addProperty("method", method);
        rpc.addProperty("id", id);
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        pending.put(id, answer);
        // A request left unanswered is reaped instead of pinning its call sites until the socket dies.
        answer.orTimeout(REQUEST_TIMEOUT_S, TimeUnit.SECONDS)
                .whenComplete((result, error) -> pending.remove(id));
        sendText(rpc.toString()).whenComplete((sent, error) -> {
            // A send that cannot even be written fails the request at once instead of waiting out
            // the timeout.
            if (error != null) answer.completeExceptionally(error);
        });
        return answer;
    }

    /** Answers a request from the service, with {@code "result": null} and echoing its id. */
    private void reply(JsonElement id) {
        JsonObject rpc = new JsonObject();
        rpc.add("id", id);
        // JsonObject.add stores a null as JsonNull, so the reply carries an explicit null result.
        rpc.add("result", null);
        rpc.addProperty("jsonrpc", JSON_RPC);
        sendText(rpc.toString());
    }

    /** The WebSocket refuses overlapping sends, so writes are chained one after another. */
    private CompletableFuture<Void> sendText(String text) {
        synchronized (lock) {
            WebSocket ws = socket;
            if (ws == null || closed) {
                return CompletableFuture.failedFuture(new IOException("Xbox signaling is not open"));
            }
            // Each write waits for the one before it to finish, and handle() turns an earlier
            // failure into a normal completion, so one failed send never blocks the writes queued
            // after it.
            CompletableFuture<Void> next = sendChain
                    .handle((done, error) -> null)
                    .thenCompose(ignored -> ws.sendText(text, true))
                    .thenApply(ignored -> null);
            sendChain = next;
            return next;
        }
    }

    /**
     * Reads the TURN servers out of either credential answer, accepting PascalCase and camelCase
     * keys.
     */
    static List<IceServerInfo> turnServers(JsonObject answer) {
        JsonElement list = answer.has("TurnAuthServers")
                ? answer.get("TurnAuthServers") : answer.get("turnAuthServers");
        List<IceServerInfo> servers = new ArrayList<>();
        if (!(list instanceof JsonArray array)) return servers;
        for (JsonElement element : array) {
            if (!(element instanceof JsonObject server)) continue;
            JsonElement urls = server.has("Urls") ? server.get("Urls") : server.get("urls");
            // A server with no URLs is skipped, and URL entries that are not primitives are left
            // out.
            if (!(urls instanceof JsonArray urlArray) || urlArray.isEmpty()) continue;
            List<String> parsed = new ArrayList<>();
            for (JsonElement url : urlArray) if (url.isJsonPrimitive()) parsed.add(url.getAsString());
            servers.add(new IceServerInfo(
                    text(server, "Username", "username"),
                    text(server, "Password", "password", "Credential", "credential"),
                    parsed));
        }
        return servers;
    }

    private static String text(JsonObject object, String... keys) {
        for (String key : keys) {
            // The first listed key that holds a primitive wins, so Password is preferred over
            // credential.
            if (object.get(key) instanceof JsonPrimitive value) return value.getAsString();
        }
        return null;
    }

    private final class Listener implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket webSocket) {
            boolean keep;
            synchronized (lock) {
                CompletableFuture<List<IceServerInfo>> gate = connected;
                // The socket is kept only while the open is still pending and the signaling is not
                // closed.
                keep = !closed && gate != null && !gate.isDone();
                if (keep) socket = webSocket;
            }
            if (!keep) {
                // Opened after close or after the open already failed: drop it.
                webSocket.abort();
                return;
            }
            // One message is requested at a time; each callback asks for the next.
            webSocket.request(1);
            onOpened();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // The bound covers all fragments of one message together: with 60000 characters
            // buffered, a 6000-character fragment gives 66000, which is over 65536, so the socket
            // is aborted.
            if (partial.length() + data.length() > MAX_MESSAGE_CHARS) {
                partial.setLength(0);
                DebugStats.inc("net.xbox.badFrames");
                webSocket.abort();
                onSocketGone("a frame over " + MAX_MESSAGE_CHARS + " characters");
                // Returning without request(1) stops further reads on this socket.
                return null;
            }
            partial.append(data);
            if (last) {
                String text = partial.toString();
                partial.setLength(0);
                onMessage(text);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Binary frames are discarded, but the next message is still requested.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            onSocketGone("closed by the service (" + statusCode + ")");
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            onSocketGone(describe(error));
        }
    }
}
