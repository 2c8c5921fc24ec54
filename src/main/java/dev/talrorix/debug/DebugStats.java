package dev.talrorix.debug;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Thread-safe counters and string notes for the debug harness, safe to update from any thread.
 */
public final class DebugStats {

    private static final Map<String, LongAdder> COUNTERS = new ConcurrentHashMap<>();
    private static final Map<String, String> NOTES = new ConcurrentHashMap<>();

    private DebugStats() {
    }

    public static void inc(String key) {
        // computeIfAbsent creates at most one adder per key even under concurrent first use.
        COUNTERS.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    public static void add(String key, long delta) {
        COUNTERS.computeIfAbsent(key, k -> new LongAdder()).add(delta);
    }

    public static long get(String key) {
        // A key that was never incremented reads as 0 and is not created.
        LongAdder adder = COUNTERS.get(key);
        return adder == null ? 0 : adder.sum();
    }

    /** Records a string-valued note. */
    public static void note(String key, String value) {
        NOTES.put(key, value);
    }

    /** A sorted snapshot of all counters and notes. */
    public static Map<String, Object> snapshot() {
        Map<String, Object> out = new TreeMap<>();
        COUNTERS.forEach((k, v) -> out.put(k, v.sum()));
        // Notes are added after counters, so a note sharing a counter's key replaces that counter
        // in the snapshot.
        out.putAll(NOTES);
        return out;
    }

    /** Clears every counter and note. */
    public static void reset() {
        // Clearing creates no new state; the next inc or note recreates its key from scratch.
        COUNTERS.clear();
        NOTES.clear();
    }
}
