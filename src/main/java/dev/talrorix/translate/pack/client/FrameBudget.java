package dev.talrorix.translate.pack.client;

/**
 * Shares a per-frame Molang budget among entities. Entities that do not fit are deferred and
 * may draw on a reserve the next frame; a stride spreads a crowd over several frames.
 */
final class FrameBudget {
    static final long TOTAL = 600_000;
    /** The most frames the stride may put between two runs of one entity. */
    static final int MAX_STRIDE = 32;
    /**
     * A frame older than this starts a fresh budget, so a long pause never stalls animation
     * for good.
     */
    private static final long STALE_MS = 1000;

    private final long total;
    /** What one entity may spend on one frame: without the cap, a single looping script owns every frame. */
    private final long perEntity;

    private long frame;
    private long left;
    /** Held back for entities that were deferred on the last frame. */
    private long reserved;
    /** The cost of the entities deferred on this frame. */
    private long waitingCost;
    /** The units spent on this frame. */
    private long used;
    /** How many entities asked on this frame, whether they ran or not. */
    private int demand;
    private int ran;
    /** How many frames apart one entity runs. */
    private int stride = 1;
    private boolean started;
    private long frameStart;

    /** Per entity: when it last ran, and what it cost. */
    static final class Ticket {
        /** Before the first frame, so the first one is eligible. */
        long lastRun = Long.MIN_VALUE / 2;
        long cost;
        /** Deferred for lack of budget: it may draw on the reserve. */
        boolean waiting;
    }

    FrameBudget() {
        this(TOTAL, 400_000L);
    }

    FrameBudget(long total, long perEntity) {
        // The total is never below the per-entity cap, so one entity can always be granted a full
        // share.
        this.total = Math.max(total, perEntity);
        this.perEntity = perEntity;
        this.left = this.total;
    }

    void beginFrame(long nowMillis) {
        if (ran > 0 && used > 0) {
            // Amortize is how many entities fit in a frame at the observed average cost. With a
            // total of 600000, 10 entities ran on 300000, so 20 fit; a demand of 50 then gives a
            // stride of ceil(50 / 20) = 3.
            var amortize = Math.max(1, total * ran / used);
            stride = Math.clamp((demand + amortize - 1) / amortize, 1, MAX_STRIDE);
        } else if (waitingCost > 0) {
            // Entities wanted to run and nothing did — a budget oversubscribed: spread them
            // rather than spend the frame on one
            stride = Math.min(MAX_STRIDE, stride * 2);
        } else {
            // No queue: nothing is deferred
            stride = 1;
        }
        // Up to half the frame is held back for the queue
        reserved = Math.min(waitingCost, total / 2);
        frame++;
        left = total;
        waitingCost = 0;
        used = 0;
        demand = 0;
        ran = 0;
        frameStart = nowMillis;
        started = true;
    }

    /**
     * Whether this entity gets to run on this frame, and with what.
     *
     * @return the effort it may spend, or {@code 0} when it must be deferred
     */
    long allowance(Ticket ticket, long nowMillis) {
        // Also starts the first frame if beginFrame was never called.
        if (!started || nowMillis - frameStart > STALE_MS) {
            beginFrame(nowMillis);
        }
        demand++;
        // A waiting entity skips the stride check, so a deferred entity runs as soon as it fits.
        if (!ticket.waiting && frame - ticket.lastRun < stride) {
            return 0;
        }
        // Between 1 and the cap; a new ticket with a cost of 0 needs 1.
        var need = Math.min(perEntity, Math.max(1, ticket.cost));
        // A waiting entity may draw on the reserve; any other only on what is left beyond it
        var available = ticket.waiting ? left : left - reserved;
        if (available < need) {
            // Deferred: its cost is reserved on the next frame
            ticket.waiting = true;
            waitingCost += need;
            return 0;
        }
        // Grants everything available up to the cap, not just the recorded cost.
        return Math.min(perEntity, available);
    }

    /**
     * Charges what an allowance was spent on.
     *
     * <p>A finished run records its cost. An unfinished run on a short allowance waits for a full
     * one; an unfinished run on a full allowance is charged the cap and waits its turn.
     */
    void spent(Ticket ticket, long allowance, long units, boolean finished) {
        var drawn = Math.min(allowance, Math.max(0, units));
        left -= drawn;
        used += drawn;
        if (ticket.waiting) {
            // What it took came out of the reserve
            reserved = Math.max(0, reserved - drawn);
        }
        if (finished) {
            ran++;
            ticket.cost = drawn;
            ticket.lastRun = frame;
            ticket.waiting = false;
        } else if (allowance < perEntity) {
            // Cut short by the frame: it waits for a full allowance
            ticket.cost = perEntity;
            ticket.waiting = true;
            waitingCost += perEntity;
        } else {
            ticket.cost = perEntity;
            ticket.lastRun = frame;
            ticket.waiting = false;
        }
    }

    long left() {
        return left;
    }

    int stride() {
        return stride;
    }
}
