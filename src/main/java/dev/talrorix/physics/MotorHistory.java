package dev.talrorix.physics;

import dev.talrorix.translate.movement.MotorEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Recent motor frames, bounded by a capacity.
 * Oldest at head, newest at tail.
 */
public final class MotorHistory {

    public static final int MIN_SIZE = 20;
    public static final int MAX_SIZE = 200;

    /**
     * Input and the events list are copied on record; the events themselves are shared. after can
     * be replaced later.
     */
    public static final class Entry {
        /** Tick the frame was recorded for. */
        public final long tick;
        /** Deep-copied per-tick input. */
        public final MotorInput input;
        /** Events recorded with this frame. */
        public final List<MotorEvent> events;
        /** Copy of the state recorded with this frame. */
        public MotorState after;

        Entry(long tick, MotorInput input, List<MotorEvent> events, MotorState after) {
            this.tick = tick;
            this.input = input;
            this.events = events;
            this.after = after;
        }
    }

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Default 40. capacity(int) clamps to 20..200, e.g. 500 becomes 200 and 5 becomes 20, and
     * trims the oldest frames at once.
     */
    private int capacity = 40;

    public void capacity(int ticks) {
        capacity = Math.max(MIN_SIZE, Math.min(MAX_SIZE, ticks));
        trim();
    }

    public int capacity() {
        return capacity;
    }

    /** Records a frame. If the tick is not newer than the tail, entries at
     * or after it are dropped first. */
    public void record(long tick, MotorInput input, List<MotorEvent> events, MotorState after) {
        // Keeps ticks strictly increasing. Example: with 10, 11, 12 stored, recording 11 leaves 10
        // and the new 11.
        if (!entries.isEmpty() && entries.peekLast().tick >= tick) {
            Iterator<Entry> it = entries.descendingIterator();
            while (it.hasNext() && it.next().tick >= tick) it.remove();
        }
        entries.addLast(new Entry(tick, input.copy(), new ArrayList<>(events), after.copy()));
        trim();
    }

    private void trim() {
        while (entries.size() > capacity) entries.removeFirst();
    }

    public Entry get(long tick) {
        // Scans from the newest frame and stops once it passes below the tick, which relies on
        // ticks increasing.
        for (Iterator<Entry> it = entries.descendingIterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (e.tick == tick) return e;
            if (e.tick < tick) return null;
        }
        return null;
    }

    /** Frames strictly after the given tick, oldest first. */
    public List<Entry> after(long tick) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.tick > tick) out.add(e);
        }
        return out;
    }

    public long latestTick() {
        // Long.MIN_VALUE when empty, so any real tick is newer.
        return entries.isEmpty() ? Long.MIN_VALUE : entries.peekLast().tick;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }
}
