package dev.talrorix.bridge;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;

/**
 * Paces outbound tick-end packets: it remembers when the last {@link #SIZE} of them were released
 * and tells how long a flush must be held so that no more than a given burst of ticks is sent
 * within one {@link #WINDOW_NANOS} window.
 */
public final class TickGate {
	/** The length of one server tick. */
	static final long WINDOW_NANOS = 50_000_000L;

	private static final int SIZE = 10;

	/** Release instants of the most recent tick-end packets, used as a ring. */
	private final long[] ends = new long[SIZE];

	private int count;
	private int next;

	/** Whether the last released packet was a tick end. */
	private boolean boundary;

	/**
	 * Nanoseconds to hold a flush at {@code nanos}, so that the tick-end released {@code burst}
	 * entries back is at least one window old. Zero when no hold is needed.
	 */
	public long holdNanos(final long nanos, final int burst) {
		// No hold unless the last released packet was a tick end, burst lies in 1..SIZE-1, and at
		// least burst ends are recorded.
		if (!boundary || burst <= 0 || burst >= SIZE || count < burst) {
			return 0;
		}

		// Example: next = 5, burst = 3 reads slot 2, the third most recent end. Released at 100
		// ms, it opens at 150 ms; at 120 ms the hold is 30 ms. floorMod wraps next = 1, burst = 3
		// to slot 8.
		final long opens = ends[Math.floorMod(next - burst, SIZE)] + WINDOW_NANOS;

		return Math.max(0, opens - nanos);
	}

	/** Records that a packet was released at the given instant. */
	public void released(final Packet<?> packet, final long nanos) {
		if (!(packet instanceof ServerboundClientTickEndPacket)) {
			boundary = false;

			return;
		}

		ends[next] = nanos;
		next = (next + 1) % SIZE;

		// The count saturates at SIZE once the ring is full.
		if (count < SIZE) count++;
		boundary = true;
	}

	/** Forgets the recorded history. */
	public void reset() {
		// Old slots are not cleared: count and burst checks only let freshly written slots be
		// read.
		count = 0;
		next = 0;
		boundary = false;
	}
}
