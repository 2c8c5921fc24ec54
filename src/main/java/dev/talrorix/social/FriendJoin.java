package dev.talrorix.social;

import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.bedrock.BedrockConnectException;
import dev.talrorix.bedrock.ConnectStage;
import dev.talrorix.bedrock.PeerRendezvous;
import dev.talrorix.bedrock.PeerTarget;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Joins a friend's world without a code: connects to Xbox RTA, enters the friend's session as a
 * member, waits for the host to write this client's nonce, and returns the connection the host
 * published. A featured world with a direct connection is dialled straight away.
 *
 * <p>{@link #release} marks the join released, wakes a waiting {@link #resolve}, and leaves the
 * session and closes RTA off the caller's thread. A failed join does the same cleanup and throws an
 * explained error.
 */
public final class FriendJoin implements PeerRendezvous {
    /** How long to wait for the host's nonce after joining. */
    static final long NONCE_TIMEOUT_MS = 15_000;
    /** How often the session is re-read while waiting for the nonce. */
    static final long POLL_MS = 1_500;
    /** The shortest gap between two reads of the session. */
    static final long TAP_GAP_MS = 400;
    /** Xbox Live privilege for playing multiplayer. */
    static final int PRIVILEGE_MULTIPLAYER = 254;
    /** The shortest delay before retrying a failed leave. */
    static final long LEAVE_RETRY_MIN_MS = 1_000;
    /** The longest delay a failed leave is still retried after. */
    static final long LEAVE_RETRY_MAX_MS = 20_000;

    /**
     * NEW moves to JOINING, then to JOINED; any state can move to RELEASED, which is final.
     */
    private enum State { NEW, JOINING, JOINED, RELEASED }

    private final Social social;
    private final FriendWorld world;
    private final long nonceTimeoutMs;

    /** Wakes from RTA taps and from {@link #release}, drained by the resolving thread. */
    private final LinkedBlockingQueue<Boolean> wake = new LinkedBlockingQueue<>();

    /** The mutable join state, guarded by {@code this}; the resolving thread and {@link #release} both touch it. */
    private State state = State.NEW;
    /**
     * Set together under the lock once the RTA link exists, and read by cleanup and by the RTA
     * callbacks.
     */
    private XboxCredentials credentials;
    private RateBudget budget;
    private RtaLink rta;
    /** The membership entry once the session has been joined; {@code null} before that. */
    private URI session;

    public FriendJoin(Social social, FriendWorld world) {
        this(social, world, NONCE_TIMEOUT_MS);
    }

    /**
     * The timeout is a parameter so a shorter wait can be used than the public default.
     */
    FriendJoin(Social social, FriendWorld world, long nonceTimeoutMs) {
        this.social = social;
        this.world = world;
        this.nonceTimeoutMs = nonceTimeoutMs;
    }

    /** The world this join would enter. */
    public FriendWorld world() {
        return world;
    }

    @Override
    public PeerTarget resolve(Account account, Consumer<ConnectStage> stage) throws IOException {
        // resolve is single use: a second call, or a call after release, fails before doing any
        // work.
        synchronized (this) {
            if (state != State.NEW) {
                throw new InterruptedIOException("This friend join was already used or cancelled");
            }
            state = State.JOINING;
        }
        DebugStats.inc("social.join.started");
        try {
            XboxCredentials creds = XboxCredentials.of(account);
            // No Xbox credentials means the account cannot reach the session directory.
            if (creds == null) {
                throw new BedrockConnectException("talrorix.net.xbox.needs_microsoft", true,
                        "A friend join needs a Microsoft account");
            }
            stage.accept(ConnectStage.JOINING_SESSION);
            // A featured direct world opens no RTA link and no membership, so release has nothing
            // to clean up.
            if (world.featured() && world.connection() instanceof ConnectionChoice.Direct direct) {
                synchronized (this) {
                    if (state == State.RELEASED) {
                        throw cancelled();
                    }
                    state = State.JOINED;
                }
                DebugStats.inc("social.join.featured");
                return direct.target(world.protocol(), null);
            }

            RateBudget rates = social.budget(creds);
            RtaLink link = new RtaLink(social.http(), creds, social.executor(), new Callbacks());
            // Once published here, the link and credentials are visible to a release, which will
            // then close the link.
            synchronized (this) {
                if (state == State.RELEASED) {
                    throw cancelled();
                }
                this.credentials = creds;
                this.budget = rates;
                this.rta = link;
            }

            // 1. Connect to RTA; its connection id goes into the membership.
            String connectionId = connectRta(link);
            // Catches a release or interrupt that arrived while RTA was connecting.
            checkLive();

            // 2. Join it as a member.
            SessionDirectory.Joined joined = social.directory().join(
                    creds, rates, world.handleId(), connectionId,
                    SessionDirectory.newSubscriptionId());
            synchronized (this) {
                // The membership is stored before the state check, so a join that raced a release
                // is still left by the failure path.
                this.session = joined.session();
                if (state == State.RELEASED) {
                    throw cancelled();
                }
            }
            DebugStats.inc("social.join.member");

            // 3. The nonce may already be in the joined session; otherwise wait for the host.
            JsonObject custom = WorldInfo.customOf(joined.document());
            String nonce = WorldInfo.nonce(custom, creds.xuid());
            if (nonce == null) {
                Found found = awaitNonce(creds, rates, joined.session(), joined.etag());
                custom = found.custom();
                nonce = found.nonce();
            }

            // The connection published in the session's customs is preferred over the one listed
            // with the world.
            ConnectionChoice choice = custom == null ? null : ConnectionChoice.choose(custom);
            if (choice == null) {
                // Fall back to the connection listed with the world.
                choice = world.connection();
            }
            if (choice == null) {
                throw new BedrockConnectException("talrorix.social.join.no_connection", true,
                        "The session offers no usable connection");
            }
            // A missing or non-positive protocol in the customs falls back to the world's
            // protocol.
            int protocol = custom == null ? -1 : Json.integer(custom, "protocol", -1);
            if (protocol <= 0) {
                protocol = world.protocol();
            }

            // The last cancellation check; once JOINED, cleanup belongs to release rather than to
            // this method.
            synchronized (this) {
                if (state == State.RELEASED) {
                    throw cancelled();
                }
                state = State.JOINED;
            }
            DebugStats.inc("social.join.nonce");
            Talrorix.LOG.info("Joined the friend's Xbox session; connecting");
            return choice.target(protocol, nonce);
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                // Marking RELEASED makes a later release return at once and makes the RTA
                // callbacks stop touching the session.
                state = State.RELEASED;
            }
            finishAsync();
            DebugStats.inc("social.join.failed");
            throw explain(e);
        }
    }

    @Override
    public void release() {
        State previous;
        synchronized (this) {
            previous = state;
            if (previous == State.RELEASED) {
                return;
            }
            state = State.RELEASED;
        }
        // Wakes a resolve waiting in awaitNonce so it sees the release without waiting out its
        // poll interval.
        wake.offer(Boolean.TRUE);
        if (previous != State.NEW) {
            // A release that arrives before resolve() runs has nothing to clean up; resolve()
            // checks its state and will not start.
            finishAsync();
        }
    }

    /** Leaves the session and closes RTA off the caller's thread; only closes RTA when the executor refuses. */
    private void finishAsync() {
        URI leaving;
        RtaLink link;
        XboxCredentials creds;
        RateBudget rates;
        // Taking and clearing the fields under the lock makes cleanup run once, even when a
        // failure and a release both call this.
        synchronized (this) {
            leaving = session;
            link = rta;
            creds = credentials;
            rates = budget;
            session = null;
            rta = null;
        }
        if (leaving == null && link == null) {
            return;
        }
        // Runs with no delay on the executor so that the caller never waits on the leave request.
        if (!later(() -> leave(leaving, link, creds, rates, true), 0)) {
            // The executor refused the task; at least close RTA.
            if (link != null) {
                link.close();
            }
        }
    }

    /**
     * RTA is closed only after the leave has finished, including its one retry; a scheduled retry
     * returns early and closes RTA itself.
     */
    private void leave(URI leaving, RtaLink link, XboxCredentials creds, RateBudget rates, boolean firstTry) {
        if (leaving != null) {
            try {
                social.directory().leave(creds, rates, leaving);
                DebugStats.inc("social.join.left");
            } catch (IOException | RuntimeException e) {
                // The retry passes firstTry as false, so a leave is tried at most twice.
                long retryMs = firstTry ? leaveRetryMs(e) : -1;
                if (retryMs >= 0 && later(() -> leave(leaving, link, creds, rates, false), retryMs)) {
                    DebugStats.inc("social.join.leaveRetries");
                    return;
                }
                DebugStats.inc("social.join.leaveFailures");
                Talrorix.LOG.debug("Leaving the friend's Xbox session failed: {}", e.toString());
            }
        }
        if (link != null) {
            link.close();
        }
    }

    /** The delay before retrying a leave after a transient service failure, or -1 for no retry. */
    static long leaveRetryMs(Throwable e) {
        if (e instanceof XboxServiceException service && transientFailure(service)) {
            // Examples: a Retry-After of 0 waits 1,000 ms, 5,000 waits 5,000 ms, and 30,000
            // exceeds the 20,000 ms cap and gives up.
            long wait = Math.max(LEAVE_RETRY_MIN_MS, service.retryAfterMs());
            return wait <= LEAVE_RETRY_MAX_MS ? wait : -1;
        }
        return -1;
    }

    /** Schedules a task on the social executor; false when the executor rejects it. */
    private boolean later(Runnable task, long delayMs) {
        try {
            // A shut-down executor throws RejectedExecutionException here instead of running the
            // task.
            social.executor().schedule(task, delayMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private String connectRta(RtaLink link) throws IOException {
        try {
            return link.connect();
        } catch (InterruptedIOException | AccountException e) {
            throw e;
        } catch (IOException e) {
            throw new BedrockConnectException("talrorix.social.join.realtime", true,
                    "Xbox RTA: " + e.getMessage(), e);
        }
    }

    /** The host's nonce and the published customs that carried it. */
    private record Found(JsonObject custom, String nonce) {}

    /**
     * Waits for the host to write this client's nonce, re-reading the session on RTA taps and on
     * a poll interval, until the nonce timeout runs out.
     */
    private Found awaitNonce(XboxCredentials creds, RateBudget rates, URI at, String firstEtag)
            throws IOException {
        long start = System.currentTimeMillis();
        long deadline = start + nonceTimeoutMs;
        // The first read comes one poll interval after start, because the join response was just
        // read.
        long nextRead = start + POLL_MS;
        long lastRead = start;
        String etag = firstEtag;
        while (true) {
            checkLive();
            long now = System.currentTimeMillis();
            if (now >= deadline) {
                DebugStats.inc("social.join.nonceTimeouts");
                throw new BedrockConnectException("talrorix.social.join.timeout", true,
                        "The host wrote no nonce within " + nonceTimeoutMs + " ms");
            }
            Boolean tap;
            try {
                // Waits until the next read or the deadline, whichever is sooner, and at least 1
                // ms: with nextRead 1,500 ms away and the deadline 15,000 ms away it waits 1,500
                // ms.
                tap = wake.poll(Math.max(1, Math.min(nextRead, deadline) - now), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the host");
            }
            if (tap != null) {
                // Collapse queued wakes into one read.
                wake.clear();
            }
            checkLive();
            now = System.currentTimeMillis();
            // A wait that timed out early, with no tap, goes around again without reading.
            if (tap == null && now < nextRead) {
                continue;
            }
            // Reads are spaced at least TAP_GAP_MS apart: a tap 100 ms after a read moves the next
            // read to 400 ms after that read.
            if (now - lastRead < TAP_GAP_MS) {
                nextRead = Math.min(nextRead, lastRead + TAP_GAP_MS);
                continue;
            }
            // When the MPSD bucket is exhausted, the read is deferred until the budget allows it.
            long budgetWait = rates.waitMs(RateBudget.Bucket.MPSD);
            if (budgetWait > 0) {
                nextRead = now + budgetWait;
                continue;
            }
            final SessionDirectory.Read read;
            try {
                // Passing the etag lets an unchanged session come back as NotModified.
                read = social.directory().get(creds, rates, at, etag);
            } catch (XboxServiceException e) {
                // Non-transient errors end the join. Transient ones wait at least a poll interval,
                // or longer when Retry-After asks.
                if (!transientFailure(e)) {
                    throw e;
                }
                lastRead = now;
                nextRead = now + Math.max(POLL_MS, e.retryAfterMs());
                continue;
            }
            lastRead = now;
            nextRead = now + POLL_MS;
            switch (read) {
                case SessionDirectory.Read.Changed changed -> {
                    etag = changed.etag();
                    JsonObject custom = WorldInfo.customOf(changed.document());
                    String nonce = WorldInfo.nonce(custom, creds.xuid());
                    if (nonce != null) {
                        return new Found(custom, nonce);
                    }
                }
                case SessionDirectory.Read.NotModified ignored -> { }
                case SessionDirectory.Read.Gone ignored -> throw new SessionDirectory.RefusedException(
                        SessionDirectory.Refusal.GONE, "The session ended while waiting for the host");
            }
        }
    }

    /** A failure worth retrying rather than abandoning the join for. */
    private static boolean transientFailure(XboxServiceException e) {
        // Transient means no answer, rate limited, or any 5xx status.
        return e.noAnswer() || e.rateLimited() || e.status() >= 500;
    }

    private void checkLive() throws InterruptedIOException {
        // Only tests the interrupt flag, leaving it set for the caller.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Interrupted while joining the friend's session");
        }
        synchronized (this) {
            if (state == State.RELEASED) {
                throw cancelled();
            }
        }
    }

    private static InterruptedIOException cancelled() {
        return new InterruptedIOException("The friend join was cancelled");
    }

    /** Turns whatever went wrong into the exception a caller can show, with a translation key. */
    private IOException explain(Throwable e) {
        // Exceptions that are already explained are returned as they are.
        if (e instanceof InterruptedIOException interrupted) {
            return interrupted;
        }
        if (e instanceof BedrockConnectException connect) {
            return connect;
        }
        if (e instanceof AccountException account) {
            return new BedrockConnectException(account.translationKey(), true,
                    "Xbox sign-in failed: " + account.english(), account);
        }
        if (e instanceof SessionDirectory.RefusedException refused) {
            String key = switch (refused.refusal()) {
                // A refusal is reported as a missing privilege only when the privilege list is
                // known and lacks multiplayer.
                case DENIED -> lacksMultiplayer()
                        ? "talrorix.social.join.privilege" : "talrorix.social.join.denied";
                case GONE -> "talrorix.social.join.gone";
                case CHANGED -> "talrorix.social.join.changed";
            };
            return new BedrockConnectException(key, true, refused.getMessage(), refused);
        }
        if (e instanceof XboxServiceException service) {
            // 401 is checked before rate limiting, so an unauthorised answer always asks the user
            // to sign in again.
            String key = service.status() == 401 ? "talrorix.social.join.sign_in"
                    : service.rateLimited() ? "talrorix.social.join.slow_down"
                    : "talrorix.social.join.service";
            return new BedrockConnectException(key, true, service.getMessage(), service);
        }
        return new BedrockConnectException("talrorix.social.join.service", true,
                "Joining the friend's session failed: " + e, e);
    }

    /**
     * Whether the account's privilege list is known and lacks the multiplayer privilege;
     * {@code false} when there are no credentials or the list is empty.
     */
    private boolean lacksMultiplayer() {
        XboxCredentials creds;
        synchronized (this) {
            creds = credentials;
        }
        return creds != null
                && !creds.privileges().isEmpty()
                && !creds.privileges().contains(PRIVILEGE_MULTIPLAYER);
    }

    /** Callbacks from the RTA link. */
    private final class Callbacks implements RtaLink.Callbacks {
        @Override
        public void onTap() {
            // The queue is unbounded, so offer never blocks the RTA thread.
            wake.offer(Boolean.TRUE);
        }

        @Override
        public void onNewConnection(String connectionId) {
            URI at;
            XboxCredentials creds;
            RateBudget rates;
            synchronized (FriendJoin.this) {
                if (state == State.RELEASED) {
                    return;
                }
                at = session;
                creds = credentials;
                rates = budget;
            }
            if (at == null) {
                return;
            }
            try {
                social.directory().updateConnection(creds, rates, at, connectionId);
                DebugStats.inc("social.join.connectionMoved");
            } catch (IOException | RuntimeException e) {
                DebugStats.inc("social.join.connectionMoveFailures");
                Talrorix.LOG.debug("Moving the Xbox session membership to the new RTA connection failed: {}",
                        e.toString());
            }
        }
    }
}
