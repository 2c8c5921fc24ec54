package dev.talrorix.social;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Per-service request budgets: each bucket allows a number of sends per fifteen-second burst window and per
 * five-minute sustained window, and can be held closed until a given time.
 */
public final class RateBudget {
    static final long BURST_MS = 15_000;
    static final long SUSTAIN_MS = 5 * 60_000;

    public enum Bucket {
        MPSD(30, 300),
        HANDLE_QUERY(1, 20),
        PEOPLE(10, 30),
        PROFILE(10, 30),
        REALMS(20, 120);

        final int burst; // per 15 seconds
        final int sustain; // per 5 minutes

        Bucket(int burst, int sustain) {
            this.burst = burst;
            this.sustain = sustain;
        }
    }

    private final LongSupplier clock;
    /**
     * Each deque holds send times oldest first. prune and the sustain check rely on that order
     * while the clock does not go backwards.
     */
    private final Map<Bucket, Deque<Long>> sent = new EnumMap<>(Bucket.class);
    private final Map<Bucket, Long> heldUntil = new EnumMap<>(Bucket.class);

    public RateBudget() {
        this(System::currentTimeMillis);
    }

    public RateBudget(LongSupplier clock) {
        this.clock = clock;
        for (Bucket bucket : Bucket.values()) {
            sent.put(bucket, new ArrayDeque<>());
        }
    }

    /** Returns how long to wait before sending; when that is zero, the send is recorded now. */
    public synchronized long tryAcquire(Bucket bucket) {
        long now = clock.getAsLong();
        long wait = waitMs(bucket, now);
        if (wait == 0) {
            sent.get(bucket).addLast(now);
        }
        return wait;
    }

    /** Records a send without checking the budget. */
    public synchronized void record(Bucket bucket) {
        long now = clock.getAsLong();
        Deque<Long> times = sent.get(bucket);
        prune(times, now);
        times.addLast(now);
    }

    public synchronized long waitMs(Bucket bucket) {
        return waitMs(bucket, clock.getAsLong());
    }

    /**
     * Keeps the bucket closed until the given time; a later hold never shortens an earlier one.
     */
    public synchronized void hold(Bucket bucket, long untilMs) {
        heldUntil.merge(bucket, untilMs, Math::max);
    }

    private long waitMs(Bucket bucket, long now) {
        Deque<Long> times = sent.get(bucket);
        prune(times, now);
        long wait = Math.max(0, heldUntil.getOrDefault(bucket, 0L) - now);
        // For example, PEOPLE allows 30 sends. If 30 were recorded, the oldest at time 0, then at
        // time 100000 the wait is 200000 ms.
        if (times.size() >= bucket.sustain) {
            wait = Math.max(wait, times.peekFirst() + SUSTAIN_MS - now);
        }
        int inBurst = 0;
        long oldestInBurst = Long.MAX_VALUE;
        for (long t : times) {
            // The test is strict, so a send exactly fifteen seconds old no longer counts. For
            // example, with ten PEOPLE sends and the oldest 4 s ago, the wait is 11 s.
            if (t > now - BURST_MS) {
                inBurst++;
                oldestInBurst = Math.min(oldestInBurst, t);
            }
        }
        if (inBurst >= bucket.burst) {
            wait = Math.max(wait, oldestInBurst + BURST_MS - now);
        }
        return wait;
    }

    private static void prune(Deque<Long> times, long now) {
        // The test is <=, so at the moment the sustain wait reaches zero the oldest send is also
        // dropped, and the two rules agree.
        while (!times.isEmpty() && times.peekFirst() <= now - SUSTAIN_MS) {
            times.removeFirst();
        }
    }
}
