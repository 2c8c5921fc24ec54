package dev.talrorix.social;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.bedrock.BedrockConnectException;
import dev.talrorix.bedrock.ConnectStage;
import dev.talrorix.bedrock.PeerRendezvous;
import dev.talrorix.bedrock.PeerTarget;
import dev.talrorix.bedrock.XboxSignalingKind;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turning a Realm in the list into a connection target.
 *
 * <p>{@code GET /worlds/{id}/join} answers either with an address to dial or,
 * while a stopped Realm starts, with a wait. The join waits that out up to a
 * deadline and says what it is waiting for.
 *
 * <p>The address is either a {@code host:port} for a direct connection or a
 * NetherNet network id reached through Xbox signaling.
 *
 * <p><b>Realm Stories.</b> A join refused because the Realm needs Stories
 * (Realms error 6015) reports the Realm's id to the {@code storiesRequired}
 * callback.
 */
public final class RealmJoin implements PeerRendezvous {

    /**
     * How long one connect is willing to wait for a Realm to start. The budget
     * is measured from when the service first answered with a wait, not from
     * when the join began.
     */
    static final long START_DEADLINE_MS = 120_000L;

    /** The pause before the next look when the service names none. */
    static final long DEFAULT_WAIT_MS = 3_000L;

    /** Clamps on the pause the service asks for: never a busy loop, never abandonment. */
    static final long MIN_WAIT_MS = 1_000L;
    /**
     * Also the longest rate-budget wait address() will sit through; a longer one fails the join at
     * once.
     */
    static final long MAX_WAIT_MS = 30_000L;

    /** Where the join is: not yet started, asking, given a target, or released. */
    private enum State { NEW, JOINING, DONE, RELEASED }

    private final Social social;
    private final RealmsList.Row row;
    private final LongConsumer storiesRequired;
    private final long startDeadlineMs;

    /**
     * Wakes the waits between tries. {@link #release()} pushes a token so a
     * cancelled connect leaves its pause at once.
     */
    private final LinkedBlockingQueue<Boolean> wake = new LinkedBlockingQueue<>();

    /**
     * The version to join with; renegotiated once after a 400 saying the client
     * version is unknown.
     */
    private volatile RealmsApi.VersionChoice version;

    /**
     * Guarded by this object's monitor. It moves NEW to JOINING, then to DONE or RELEASED;
     * RELEASED is final, so a join object is good for one resolve only.
     */
    private State state = State.NEW;

    /**
     * @param row               the Realm to join
     * @param version           the compatibility answer already gathered for it
     *                          ({@link RealmsApi#chooseVersion})
     * @param storiesRequired   told the Realm's id when the join is refused
     *                          because the Realm needs Stories; may be {@code null}
     */
    public RealmJoin(Social social, RealmsList.Row row, RealmsApi.VersionChoice version,
            LongConsumer storiesRequired) {
        this(social, row, version, storiesRequired, START_DEADLINE_MS);
    }

    /** With a chosen start deadline. */
    RealmJoin(Social social, RealmsList.Row row, RealmsApi.VersionChoice version,
            LongConsumer storiesRequired, long startDeadlineMs) {
        this.social = social;
        this.row = row;
        this.version = version;
        this.storiesRequired = storiesRequired;
        this.startDeadlineMs = startDeadlineMs;
    }

    /** The Realm being joined. */
    public RealmsList.Row row() {
        return row;
    }

    @Override
    public PeerRendezvous.Kind kind() {
        return PeerRendezvous.Kind.REALM;
    }

    /**
     * Performs the join, waiting out a starting Realm and renegotiating the
     * client version once when the service does not know it.
     *
     * @param stage announces the connect stage to the console UI
     */
    @Override
    public PeerTarget resolve(Account account, Consumer<ConnectStage> stage) throws IOException {
        // A second resolve, or one after release(), throws InterruptedIOException, which explain()
        // passes through unchanged, so callers see it as a cancellation.
        synchronized (this) {
            if (state != State.NEW) {
                throw new InterruptedIOException("This Realm join was already used or cancelled");
            }
            state = State.JOINING;
        }
        DebugStats.inc("social.realms.join.started");
        try {
            XboxCredentials creds = XboxCredentials.of(account);
            if (creds == null) {
                throw new BedrockConnectException("talrorix.net.realm.needs_microsoft", true,
                        "A Realm join needs a Microsoft account");
            }
            stage.accept(ConnectStage.JOINING_REALM);
            RateBudget budget = social.budget(creds);
            RealmsApi.JoinAnswer.Address address = address(creds, budget, stage);
            // The target is built before the state becomes DONE, so an unusable address still
            // leaves the join RELEASED through the catch below.
            PeerTarget target = target(address, version.protocol());
            // release() may have run while the last request was in flight; the target is then
            // dropped rather than handed to a cancelled connect.
            synchronized (this) {
                if (state == State.RELEASED) {
                    throw cancelled();
                }
                state = State.DONE;
            }
            DebugStats.inc("social.realms.join.target." + address.networkProtocol().toLowerCase(Locale.ROOT));
            if (address.pendingUpdate()) {
                // Reported, not refused.
                Talrorix.LOG.debug("The Realm reports a pending update");
            }
            if (address.region() != null) {
                // Logged only; not used to connect.
                Talrorix.LOG.debug("The Realm's signaling region: {}", address.region());
            }
            Talrorix.LOG.info("The Realms service gave the Realm's address ({}); connecting",
                    address.networkProtocol());
            return target;
        } catch (IOException | RuntimeException e) {
            // Any failure also ends the join for good, so a later release() does nothing and no
            // retry can reuse this object.
            synchronized (this) {
                state = State.RELEASED;
            }
            DebugStats.inc("social.realms.join.failed");
            throw explain(e);
        }
    }

    /**
     * Ends the join on cancellation: wakes a pause in progress and refuses every
     * call after this one.
     */
    @Override
    public void release() {
        // Idempotent: only the first release pushes a wake token.
        synchronized (this) {
            if (state == State.RELEASED) {
                return;
            }
            state = State.RELEASED;
        }
        // Offered outside the lock. If no pause is running, the token stays queued, so the next
        // pause returns at once and its checkLive() throws.
        wake.offer(Boolean.TRUE);
    }

    /**
     * Asks for the Realm's address, waiting out a starting Realm and
     * renegotiating once when the join endpoint refuses the version.
     *
     * @throws RealmsException at once when the rate budget's wait outlasts
     *                         thirty seconds
     */
    private RealmsApi.JoinAnswer.Address address(XboxCredentials creds, RateBudget budget,
            Consumer<ConnectStage> stage) throws IOException {
        // -1 means the service has not yet answered with a wait.
        long firstStart = -1L;
        // Renegotiation happens at most once per join; a second unknown-version refusal is
        // rethrown.
        boolean renegotiated = false;
        // Makes sure STARTING_REALM is announced once, not on every look.
        boolean waking = false;
        while (true) {
            checkLive();
            long budgetWait = budget.waitMs(RateBudget.Bucket.REALMS);
            if (budgetWait > 0) {
                // Waiting on our own budget is not charged to the Realm's start deadline.
                if (budgetWait > MAX_WAIT_MS) {
                    throw new RealmsException(429, -1, null, null, budgetWait,
                            "The Realms rate budget is spent", null);
                }
                pause(budgetWait);
                // The loop goes back to the budget before asking, so a join is never sent while
                // the budget still asks for a wait.
                continue;
            }
            RealmsApi.JoinAnswer answer;
            try {
                // The version is read on every try because a renegotiation may have replaced it.
                answer = social.realms().join(creds, budget, version.clientVersion(), row.realm().id());
            } catch (RealmsException e) {
                if (e.unknownClientVersion() && !renegotiated) {
                    // Ask once for a version the service accepts rather than giving up.
                    renegotiated = true;
                    RealmsApi.VersionChoice choice = social.realms().chooseVersion(creds, budget);
                    if (!choice.usable()) {
                        // Status 400 with the unknown-version reason keeps unknownClientVersion()
                        // true. When the service called a version outdated, the CLIENT_OUTDATED
                        // code makes joinKey() choose client_outdated before version_unknown.
                        throw new RealmsException(400, choice.outdated()
                                ? RealmsException.CLIENT_OUTDATED : -1,
                                null, RealmsException.UNKNOWN_CLIENT_VERSION, 0, "The Realms service"
                                + " accepts none of Talrorix's versions", e);
                    }
                    // Later tries, and the protocol hint on the target, use the new version.
                    version = choice;
                    continue;
                }
                throw e;
            }
            switch (answer) {
                case RealmsApi.JoinAnswer.Address address -> {
                    return address;
                }
                case RealmsApi.JoinAnswer.Starting starting -> {
                    long now = System.currentTimeMillis();
                    if (firstStart < 0) {
                        firstStart = now;
                    }
                    if (!waking) {
                        waking = true;
                        stage.accept(ConnectStage.STARTING_REALM);
                        Talrorix.LOG.info("The Realm is starting; waiting for it");
                    }
                    // On the first wait now equals firstStart, so at least one pause is taken
                    // unless the deadline is zero or less.
                    if (now - firstStart >= startDeadlineMs) {
                        DebugStats.inc("social.realms.join.startTimeouts");
                        throw new BedrockConnectException("talrorix.social.realms.join.start_timeout",
                                true, "The Realm did not start within " + startDeadlineMs + " ms");
                    }
                    DebugStats.inc("social.realms.join.wakeWaits");
                    // Wait as the service asks, but never past the deadline:
                    // give-up timing measured from first response, not from
                    // when the join began.
                    long wait = waitMs(starting.retryAfterMs());
                    // Example with the default deadline: firstStart 0, now 118500, service asks
                    // 3000. The pause is min(3000, 1500) = 1500, and the next wait answer, at
                    // 120000 or later, throws. The pause never goes below 1 ms.
                    pause(Math.min(wait, Math.max(1, firstStart + startDeadlineMs - now)));
                }
            }
        }
    }

    /** The pause to take before looking again: the service's, clamped; the default with none. */
    static long waitMs(long retryAfterMs) {
        // Zero or negative means the service named no pause. Examples: 0 gives 3000, 500 gives
        // 1000, 45000 gives 30000.
        if (retryAfterMs <= 0) {
            return DEFAULT_WAIT_MS;
        }
        return Math.max(MIN_WAIT_MS, Math.min(MAX_WAIT_MS, retryAfterMs));
    }

    /**
     * Reads the join answer as a connection target.
     *
     * @param protocolHint the Bedrock protocol of the negotiated version,
     *                     carried onto the target
     */
    static PeerTarget target(RealmsApi.JoinAnswer.Address address, int protocolHint)
            throws BedrockConnectException {
        String value = address.address();
        switch (address.networkProtocol()) {
            case "DEFAULT" -> {
                // A direct address, checked against the same host rule as a
                // manually chosen connection.
                Matcher matcher = HOST_PORT.matcher(value);
                if (matcher.matches()) {
                    // At most five digits, so parseInt cannot overflow; 0 and values above 65535
                    // are refused below.
                    int port = Integer.parseInt(matcher.group(2));
                    // The host is taken without brackets. The lazy host group leaves the last
                    // colon to the port, e.g. "[2001:db8::1]:19132" gives host "2001:db8::1" and
                    // port 19132.
                    String host = matcher.group(1);
                    if (port > 0 && port <= 65535 && ConnectionChoice.HOST.matcher(host).matches()) {
                        return new PeerTarget.Direct(host, port, protocolHint, null);
                    }
                }
                throw new BedrockConnectException("talrorix.social.realms.join.no_connection", true,
                        "The Realm's address is not host:port");
            }
            case "NETHERNET", "NETHERNET_JSONRPC" -> {
                // Null when the value is not 1 to 64 letters, digits or hyphens.
                String id = RealmsApi.networkId(value);
                if (id == null) {
                    throw new BedrockConnectException("talrorix.social.realms.join.no_connection", true,
                            "The Realm's network id is unusable");
                }
                // Only NETHERNET uses the WebSocket signaling; NETHERNET_JSONRPC uses JSON-RPC.
                XboxSignalingKind kind = address.networkProtocol().equals("NETHERNET")
                        ? XboxSignalingKind.WEBSOCKET : XboxSignalingKind.JSON_RPC;
                return new PeerTarget.XboxNetherNet(kind, id, protocolHint, null);
            }
            default -> {
                // The protocol name comes from the service, so at most 32 characters of it go into
                // the message.
                String shown = address.networkProtocol().length() > 32
                        ? address.networkProtocol().substring(0, 32) : address.networkProtocol();
                throw new BedrockConnectException("talrorix.social.realms.join.unsupported", true,
                        "The Realm uses network protocol " + shown);
            }
        }
    }

    /** A host, optionally in brackets, and a port; the port is checked as a number afterwards. */
    private static final Pattern HOST_PORT = Pattern.compile(
            "^\\[?([0-9A-Za-z.:\\-%]{1,255}?)]?:(\\d{1,5})$");

    /**
     * Waits out one pause. {@link #release()} ends it at once; the thread
     * being interrupted does too.
     */
    private void pause(long ms) throws InterruptedIOException {
        try {
            // poll returns on timeout or on release's token alike; checkLive() below decides
            // which. With zero, poll would not wait at all, hence the 1 ms floor.
            wake.poll(Math.max(1, ms), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the Realm");
        }
        checkLive();
    }

    /** Stops the join if the attempt is over or its thread has been interrupted. */
    private void checkLive() throws InterruptedIOException {
        // isInterrupted() leaves the flag set.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Interrupted while joining the Realm");
        }
        synchronized (this) {
            if (state == State.RELEASED) {
                throw cancelled();
            }
        }
    }

    private static InterruptedIOException cancelled() {
        return new InterruptedIOException("The Realm join was cancelled");
    }

    /**
     * Turns a failure into a {@link BedrockConnectException} for the connect
     * screen, passing interruptions through unchanged.
     */
    private IOException explain(Throwable cause) {
        // Interruptions and cancellations come first so they are never reworded as service
        // failures.
        if (cause instanceof InterruptedIOException interrupted) {
            return interrupted;
        }
        if (cause instanceof BedrockConnectException connect) {
            return connect;
        }
        if (cause instanceof AccountException account) {
            return new BedrockConnectException(account.translationKey(), true,
                    "Realms sign-in failed: " + account.english(), account);
        }
        if (cause instanceof RealmsException realms) {
            // The callback runs on the resolving thread before the exception reaches the caller.
            if (realms.storiesRequired() && storiesRequired != null) {
                storiesRequired.accept(row.realm().id());
            }
            return new BedrockConnectException(joinKey(realms, row.realm()), true,
                    realms.getMessage(), realms);
        }
        // Reached by runtime exceptions and by any other IOException.
        return new BedrockConnectException("talrorix.social.realms.join.service", true,
                "Joining the Realm failed: " + cause, cause);
    }

    /**
     * The message for a join failure.
     *
     * <p>A 403 is read as an expired Realm when the service says the
     * subscription is missing or the list says the Realm has expired, before
     * the closed and membership messages are considered.
     */
    static String joinKey(RealmsException e, Realm realm) {
        // Order matters: Realms error codes are checked before HTTP statuses, and a 403 is read as
        // expired, then closed, then not a member.
        if (e.storiesRequired()) {
            return "talrorix.social.realms.join.stories";
        }
        if (e.errorCode() == RealmsException.CLIENT_OUTDATED) {
            return "talrorix.social.realms.join.client_outdated";
        }
        if (e.errorCode() == RealmsException.WORLD_LOCKED) {
            return "talrorix.social.realms.join.locked";
        }
        if (e.errorCode() == RealmsException.WORLD_OUTDATED) {
            return "talrorix.social.realms.join.world_outdated";
        }
        if (e.unknownClientVersion()) {
            return "talrorix.social.realms.join.version_unknown";
        }
        if (e.status() == 401) {
            return "talrorix.social.realms.join.sign_in";
        }
        if (e.rateLimited()) {
            return "talrorix.social.realms.join.slow_down";
        }
        if (e.subscriptionMissing() || (e.status() == 403 && realm.expired())) {
            return "talrorix.social.realms.join.expired";
        }
        if (e.status() == 403 && !realm.open()) {
            return "talrorix.social.realms.join.closed";
        }
        if (e.status() == 403) {
            return "talrorix.social.realms.join.not_member";
        }
        if (e.status() == 404) {
            return "talrorix.social.realms.join.gone";
        }
        if (e.noAnswer()) {
            return "talrorix.social.realms.join.network";
        }
        return "talrorix.social.realms.join.service";
    }
}
