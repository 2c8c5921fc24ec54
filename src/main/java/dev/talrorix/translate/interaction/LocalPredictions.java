/*
 * Keeps short-lived records of block positions marked as broken or placed, each kind in its own
 * Window keyed by a BlockPos-packed long, so callers can ask whether a fresh local prediction
 * still covers a position. A marked position stays recent for at most MAX_TICKS after its mark.
 * After the first server block update at that position, it stays recent for only
 * AFTER_ANSWER_TICKS more, whichever limit comes first. The static lookups read this object and
 * the current tick from the session's InteractionState, and tick(now) has to run regularly to
 * prune stale entries.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.session.TalrorixSession;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.core.BlockPos;

public final class LocalPredictions {
    /**
     * Counted from the mark tick: a position marked at tick 100 is still recent at tick 160 and no
     * longer recent at tick 161.
     */
    static final int MAX_TICKS = 60;
    /**
     * Counted from the first server answer: a position answered at tick 110 stays recent through
     * tick 115, even if its mark is younger than MAX_TICKS.
     */
    static final int AFTER_ANSWER_TICKS = 5;

    private final Window broken = new Window();
    private final Window placed = new Window();
    private final Window blockPlaced = new Window();

    public static boolean recentlyBroken(TalrorixSession session, int x, int y, int z) {
        InteractionState st = session.state(InteractionState.class);
        // Packing with BlockPos.asLong gives the same key form that the mark methods receive, so a
        // lookup by x, y, z finds entries stored by packed position.
        return st.predictions.broken.recent(BlockPos.asLong(x, y, z), st.tick);
    }

    public static boolean recentlyPlaced(TalrorixSession session, int x, int y, int z) {
        InteractionState st = session.state(InteractionState.class);
        return st.predictions.placed.recent(BlockPos.asLong(x, y, z), st.tick);
    }

    void markBroken(long packedPos, long tick) {
        broken.mark(packedPos, tick);
    }

    void markPlaced(long[] packedPositions, long tick) {
        if (packedPositions == null) return;
        // Every position in the array gets the same tick, and re-marking a position restarts its
        // window.
        for (long pos : packedPositions) placed.mark(pos, tick);
    }

    /**
     * Tracks positions of blocks placed by our own {@code InventoryTransaction}. Any server block update at
     * such a position counts as the answer, whatever block it carries; entries expire like {@link #placed}.
     */
    void markBlockPlaced(long[] packedPositions, long tick) {
        if (packedPositions == null) return;
        for (long pos : packedPositions) blockPlaced.mark(pos, tick);
    }

    /** Whether a recent own block-placing {@code InventoryTransaction} tracks this position (position-only match). */
    boolean recentlyBlockPlaced(long packedPos, long now) {
        return blockPlaced.recent(packedPos, now);
    }

    void onServerBlock(long packedPos, long now) {
        // A position is not marked in every window, so each window ignores positions it never
        // marked.
        broken.answered(packedPos, now);
        placed.answered(packedPos, now);
        blockPlaced.answered(packedPos, now);
    }

    void tick(long now) {
        broken.expire(now);
        placed.expire(now);
        blockPlaced.expire(now);
    }

    /**
     * marked maps a position to the tick of its latest mark; answeredAt maps it to the tick of the
     * first server update seen after that mark.
     */
    private static final class Window {
        private final Long2LongOpenHashMap marked = new Long2LongOpenHashMap();
        private final Long2LongOpenHashMap answeredAt = new Long2LongOpenHashMap();

        void mark(long pos, long tick) {
            marked.put(pos, tick);
            // Clearing the old answer makes a new prediction at the same position wait for its own
            // server update.
            answeredAt.remove(pos);
        }

        void answered(long pos, long now) {
            // Only the earliest answer after a mark is kept, so repeated server updates cannot
            // extend the grace period.
            if (marked.containsKey(pos) && !answeredAt.containsKey(pos)) answeredAt.put(pos, now);
        }

        boolean recent(long pos, long now) {
            if (!marked.containsKey(pos)) return false;
            // Example: marked at 100 and answered at 130, the position is still recent at 135, but
            // not at 136 (answer too old) or at 161 (mark too old).
            if (now - marked.get(pos) > MAX_TICKS) return false;
            return !answeredAt.containsKey(pos) || (now - answeredAt.get(pos)) <= AFTER_ANSWER_TICKS;
        }

        void expire(long now) {
            if (marked.isEmpty()) return;
            // Pruning marked first matters: the next line drops answers whose mark is gone, and
            // answeredAt must still be intact while recent() evaluates the marked entries.
            marked.long2LongEntrySet().removeIf(e -> !recent(e.getLongKey(), now));
            answeredAt.long2LongEntrySet().removeIf(e -> !marked.containsKey(e.getLongKey()));
        }
    }
}
