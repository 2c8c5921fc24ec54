/*
 * Queues Java block-change prediction sequences and decides when to send
 * ClientboundBlockChangedAckPacket for them. Normally an AcceptPrediction custom payload goes out
 * just before the ack. accept queues a sequence with the packed positions it predicted. That
 * sequence is then acknowledged once server block updates have arrived for all those positions,
 * once tick sees its ACK_DELAY_TICKS deadline pass, or on flush. Acks are cumulative:
 * acknowledging sequence N removes every queued sequence up to N and raises highestAcked, so stale
 * or repeated numbers are ignored. A sequence that is not above everything seen so far counts as a
 * numbering restart and empties the queue.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;

public final class PredictionAcks {
    /**
     * Example: a sequence accepted at tick 40 gets deadline 42, so tick acknowledges it at 42 even
     * if some predicted positions never received a server update.
     */
    static final int ACK_DELAY_TICKS = 2;

    /**
     * Stays in ascending sequence order, with all entries above highestAcked. accept resets on any
     * non-increasing sequence before appending, and every ack or revert removes entries up to the
     * acked number.
     */
    private final Deque<Pending> pending = new ArrayDeque<>();
    /**
     * Zero means nothing has been acknowledged since construction, clear or a restart.
     */
    private int highestAcked;

    public void accept(TalrorixSession session, int sequence, long[] predicted, long now) {
        if (sequence <= 0) return;
        // The restart check runs before the duplicate check. Example: with highestAcked 50,
        // sequence 3 clears the state and is then queued rather than being dropped as old.
        resetOnNewLevel(sequence);
        if (sequence <= highestAcked) return;
        if (predicted == null || predicted.length == 0) {
            // With no predicted positions there is nothing to wait for, so the sequence, and
            // anything older still queued, is acknowledged at once.
            ackUpTo(session, sequence, true);
            return;
        }
        pending.addLast(new Pending(sequence, predicted, now + ACK_DELAY_TICKS));
    }

    /**
     * Bedrock rejected the transaction: accept anything queued before it, drop it and everything older,
     * then acknowledge the sequence without accepting its prediction.
     */
    public void revert(TalrorixSession session, int sequence) {
        if (sequence <= 0) return;
        // A sequence that is still queued is a normal revert and must not wipe the queue; only an
        // unknown, non-increasing number is treated as a restart.
        if (!isPending(sequence)) resetOnNewLevel(sequence);
        if (sequence <= highestAcked) return;
        int older = -1;
        // Example: with 4, 6 and 9 queued, reverting 9 first accepts 4 and 6 through ackUpTo, then
        // removes 9 and acks it without an AcceptPrediction payload.
        for (Pending p : pending) if (p.sequence < sequence) older = Math.max(older, p.sequence);
        if (older > 0) ackUpTo(session, older, true);
        pending.removeIf(p -> p.sequence <= sequence);
        highestAcked = sequence;
        session.sendJava(new ClientboundBlockChangedAckPacket(sequence));
        DebugStats.inc("interaction.predictionReverted");
    }

    public void onServerBlock(TalrorixSession session, long packedPos) {
        if (pending.isEmpty()) return;
        int ready = -1;
        for (Pending p : pending) {
            // The position is removed from every queued sequence's waiting set. The highest
            // sequence that becomes complete is acked, and older incomplete ones are acked along
            // with it.
            if (p.waiting.remove(packedPos) && p.waiting.isEmpty()) ready = Math.max(ready, p.sequence);
        }
        if (ready > 0) ackUpTo(session, ready, true);
    }

    public void tick(TalrorixSession session, long now) {
        if (pending.isEmpty()) return;
        int ready = -1;
        // Every sequence past its deadline is covered by acking the highest one, since ackUpTo
        // also clears all older entries.
        for (Pending p : pending) if (p.deadline <= now) ready = Math.max(ready, p.sequence);
        if (ready > 0) {
            ackUpTo(session, ready, true);
            DebugStats.inc("interaction.predictionAckTimeout");
        }
    }

    /** Acknowledges and accepts everything still queued. */
    public void flush(TalrorixSession session) {
        int max = -1;
        // The queue is ascending, so the maximum is the last entry, and acking it empties the
        // whole queue.
        for (Pending p : pending) max = Math.max(max, p.sequence);
        if (max > 0) ackUpTo(session, max, true);
    }

    public void clear() {
        pending.clear();
        highestAcked = 0;
    }

    public boolean isPending(int sequence) {
        for (Pending p : pending) if (p.sequence == sequence) return true;
        return false;
    }

    public int pendingCount() { return pending.size(); }

    private void resetOnNewLevel(int sequence) {
        // Example: with highestAcked 5 and 7 queued, sequence 7 or lower counts as a restart,
        // while 8 does not.
        boolean regressed = sequence <= highestAcked;
        for (Pending p : pending) regressed |= sequence <= p.sequence;
        if (regressed) {
            pending.clear();
            highestAcked = 0;
        }
    }

    private void ackUpTo(TalrorixSession session, int sequence, boolean accept) {
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) if (it.next().sequence <= sequence) it.remove();
        if (sequence <= highestAcked) return;
        highestAcked = sequence;
        // The AcceptPrediction payload is sent before the block-changed ack, so it arrives first
        // for the same sequence.
        if (accept) {
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new InteractionPayloads.AcceptPrediction(sequence)));
        }
        session.sendJava(new ClientboundBlockChangedAckPacket(sequence));
        DebugStats.inc("interaction.predictionAcked");
    }

    private static final class Pending {
        final int sequence;
        final LongSet waiting;
        final long deadline;

        Pending(int sequence, long[] positions, long deadline) {
            this.sequence = sequence;
            // Duplicate positions collapse into one set entry, so one server update satisfies all
            // of them.
            this.waiting = new LongOpenHashSet(positions);
            this.deadline = deadline;
        }
    }
}
