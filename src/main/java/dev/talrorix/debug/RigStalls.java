package dev.talrorix.debug;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;

/**
 * Stalls the client thread for a stretch of real time, either once or on a
 * repeating schedule, to exercise the agent side of a slow game.
 */
final class RigStalls {
    /** The longest stall accepted. */
    static final int MAX_MS = 5000;
    /** How long a single park may run before the deadline is re-checked. */
    private static final long SLICE_NANOS = 20_000_000;
    /** Below this much time left, the stall spins instead of parking. */
    private static final long SPIN_NANOS = 3_000_000;
    private static final Random RANDOM = new Random();
    /**
     * Read once into a local wherever it is used, so a single Plan is seen throughout a call even
     * if the field is replaced.
     */
    private static Plan plan;

    private RigStalls() {}

    /**
     * left is the number of stalls remaining; Integer.MAX_VALUE means no count was given. nextAt
     * is wall-clock milliseconds.
     */
    private record Plan(int ms, long everyMs, int jitterMs, int left, long nextAt) {}

    static RigTasks.Task create(RigCommand c) {
        List<String> args = RigTasks.positional(c);
        if (args.isEmpty()) throw new RigCommand.RigError("stall needs milliseconds or off");
        if (args.getFirst().equalsIgnoreCase("off")) {
            return new RigTasks.Task(c) {
                @Override RigTasks.Outcome tick(Minecraft mc) {
                    boolean had = RigStalls.plan != null;
                    RigStalls.plan = null;
                    return RigTasks.Outcome.ok(had ? "stalls stopped" : "no stalls were scheduled");
                }
            };
        }

        int ms = parse(args.getFirst(), "stall milliseconds");
        if (ms < 1 || ms > MAX_MS) throw new RigCommand.RigError("stall takes 1-" + MAX_MS + " ms");

        String every = RigClicks.option(c, "every");
        String count = RigClicks.option(c, "count");
        String jitter = RigClicks.option(c, "jitter");
        int jitterMs = jitter == null ? 0 : parse(jitter, "jitter");
        // Keeping jitter below the stall makes the drawn stall at least 1 ms. Example: ms=100,
        // jitter=30 gives 70 to 130 ms.
        if (jitterMs < 0 || jitterMs >= ms) {
            throw new RigCommand.RigError("jitter must be 0 or more and below the stall");
        }

        if (every == null) {
            if (count != null) throw new RigCommand.RigError("count= needs every=");
            return new RigTasks.Task(c) {
                @Override RigTasks.Outcome tick(Minecraft mc) {
                    return RigTasks.Outcome.ok("stalled ms=" + RigStalls.stall(ms, jitterMs));
                }
            };
        }

        long everyMs = parse(every, "every");
        if (everyMs <= ms) throw new RigCommand.RigError("every= must be longer than the stall");
        // Without count=, Integer.MAX_VALUE makes the plan repeat until stopped, and describe
        // omits "left=".
        int times = count == null ? Integer.MAX_VALUE : parse(count, "count");
        if (times < 1) throw new RigCommand.RigError("count= must be at least 1");
        return new RigTasks.Task(c) {
            @Override RigTasks.Outcome tick(Minecraft mc) {
                // Replaces any existing plan. The first stall comes everyMs after this tick, not
                // at once.
                RigStalls.plan = new Plan(ms, everyMs, jitterMs, times, System.currentTimeMillis() + everyMs);
                return RigTasks.Outcome.ok("stalls of " + ms + " ms every " + everyMs + " ms"
                        + (count == null ? "" : " x" + times)
                        + (jitterMs > 0 ? " jitter=" + jitterMs : ""));
            }
        };
    }

    /** Runs the scheduled stall once it is due, then schedules the next one if any are left. */
    static void onEndTick() {
        Plan current = plan;
        if (current == null) return;
        long now = System.currentTimeMillis();
        if (now < current.nextAt()) return;
        stall(current.ms(), current.jitterMs());
        // The next due time is counted from the end of the stall, so stalls start at least stall +
        // everyMs apart.
        plan = current.left() <= 1 ? null
                : new Plan(current.ms(), current.everyMs(), current.jitterMs(),
                        current.left() - 1, System.currentTimeMillis() + current.everyMs());
    }

    static String describe() {
        Plan current = plan;
        return current == null ? null : current.ms() + "ms/" + current.everyMs()
                + "ms" + (current.left() == Integer.MAX_VALUE ? "" : " left=" + current.left());
    }

    static void reset() {
        plan = null;
    }

    /** Stalls the thread for about {@code ms}, give or take the jitter, and returns the measured stall. */
    private static long stall(int ms, int jitterMs) {
        // nextInt(2*jitter+1) spans 0 to 2*jitter inclusive, centring the stall on ms.
        int wanted = jitterMs == 0 ? ms : ms - jitterMs + RANDOM.nextInt(2 * jitterMs + 1);
        long start = System.nanoTime();
        // Long arithmetic: the stall can exceed 5000 ms with jitter, and multiplying by a million
        // overflows an int.
        long end = start + wanted * 1_000_000L;
        for (;;) {
            long left = end - System.nanoTime();
            if (left <= 0) break;
            if (left > SPIN_NANOS) {
                // Park in slices, leaving the last few milliseconds to the spin.
                LockSupport.parkNanos(Math.min(left - SPIN_NANOS, SLICE_NANOS));
            } else {
                Thread.onSpinWait();
            }
        }
        // Whole milliseconds, truncated.
        long actual = (System.nanoTime() - start) / 1_000_000;
        RigControl.event("stall ms=" + actual + " at=" + System.currentTimeMillis());
        return actual;
    }

    private static int parse(String text, String what) {
        try {
            // Lower-cases before removing "ms", so "250ms" and "250MS" both give 250.
            return Integer.parseInt(text.trim().toLowerCase(Locale.ROOT).replace("ms", ""));
        } catch (NumberFormatException e) {
            throw new RigCommand.RigError(what + " must be a whole number of milliseconds, got " + text);
        }
    }
}
