package dev.talrorix.physics;

import dev.talrorix.debug.DebugStats;

import java.util.Locale;

/**
 * Paces the movement ticks run each frame by the packets the tick loop sends: a tick runs only
 * while fewer than {@code burst} packets went out within the last {@link #WINDOW_NANOS}
 * nanoseconds. Once a tick is refused, the rest of that frame is refused too.
 */
public final class TickPacer {
    /** Largest burst; at or above it pacing is off. */
    public static final int VANILLA_BURST = 10;
    /** Smallest configurable burst. */
    public static final int MIN_BURST = 2;
    /** Burst used when none is configured. */
    public static final int DEFAULT_BURST = 2;

    /** The window the burst budget is counted over, in nanoseconds: one server tick. */
    static final long WINDOW_NANOS = 50_000_000L;

    /**
     * Ring of the most recent send times, newest at next - 1. Its size is the largest burst, so
     * room() never looks back further than the array holds.
     */
    private final long[] sent = new long[VANILLA_BURST];
    private int count;
    private int next;

    private int frameRequested;
    private int frameRan;
    private boolean frameRefused;
    private long slipped;
    private long ran;

    /** Call once per frame, before the catch-up loop: {@code requested} is the frame's tick count, clamped to the reference burst. */
    public void frame(int requested) {
        // Values outside 0 to VANILLA_BURST are clamped: 14 becomes 10 and -3 becomes 0. This only
        // affects the numbers reported in the pacing note.
        this.frameRequested = Math.min(Math.max(requested, 0), VANILLA_BURST);
        this.frameRan = 0;
        this.frameRefused = false;
    }

    /** Whether the next tick of this frame may run; a refused tick is counted as slipped. */
    public boolean mayRun(long nanos, int burst) {
        // Once a tick is refused, the rest of the frame stays refused even if the window frees up.
        if (burst > 0 && burst < VANILLA_BURST && (frameRefused || !room(nanos, burst))) {
            // Pacing applies only for a burst between 1 and 9. Zero, negative, or VANILLA_BURST
            // and above always run.
            frameRefused = true;
            slipped++;
            DebugStats.inc("movement.ticksSlipped");
            DebugStats.note("movement.tickPacing", String.format(Locale.ROOT,
                    "burst=%d requested=%d ran=%d slippedTotal=%d",
                    burst, frameRequested, frameRan, slipped));
            return false;
        }
        frameRan++;
        ran++;
        return true;
    }

    /** Record that a packet just left toward the wire. */
    public void sent(long nanos) {
        sent[next] = nanos;
        // The ring overwrites its oldest entry. count saturates at VANILLA_BURST, so it reads
        // "entries filled" and not total sends.
        next = (next + 1) % VANILLA_BURST;
        if (count < VANILLA_BURST) count++;
    }

    private boolean room(long nanos, int burst) {
        if (count < burst) return true;
        // The send that would age out of the window first is the burst-th most recent.
        int oldest = Math.floorMod(next - burst, VANILLA_BURST);
        // A tick may run once that send is at least one window old. With burst 2 and sends at 0 ms
        // and 30 ms, the next tick waits until 50 ms.
        return nanos - sent[oldest] >= WINDOW_NANOS;
    }

    public long slipped() {
        return slipped;
    }

    public long ran() {
        return ran;
    }

    /** Forget every recorded send, so the next tick runs as if the connection was new. */
    public void reset() {
        // Setting count to 0 makes room() ignore the stale times still in the array. The slipped
        // and ran totals are kept.
        count = 0;
        next = 0;
        frameRefused = false;
    }

    /** A configured {@code tickBurst} as a live budget: anything at or above the reference burst leaves pacing off. */
    public static int burst(int configured) {
        // Zero or negative falls back to the default. Otherwise 1 becomes 2, and 15 becomes 10,
        // which turns pacing off.
        if (configured <= 0) return DEFAULT_BURST;
        return Math.clamp(configured, MIN_BURST, VANILLA_BURST);
    }
}
