package dev.talrorix.translate.movement;

// ring of recent PlayerAuthInputPacket send times, counting how many of them
// fall inside a trailing 50ms window
final class InputCadence {
	// more than this many packets in one window counts as a burst
	static final int BURST = 2;
	private static final long WINDOW_NANOS = 50_000_000L;
	private static final int SIZE = 16;

	private final long[] sent = new long[SIZE];
	private int count, next;
	private int max;
	private long bursts;

	// records a send time and returns how many sends, itself included, fall
	// inside the trailing 50ms
	int record(long nanos) {
		// Overwrites the oldest of the 16 slots, so at most 16 sends are counted.
		this.sent[this.next] = nanos;
		this.next = (this.next + 1) % SIZE;
		if (this.count < SIZE) {
			this.count++;
		}
		int inWindow = 0;
		// Walks from newest to oldest and stops at the first send outside the window. This assumes
		// the times never decrease. Sends at 0, 20 and 40ms make the call at 40ms return 3, which
		// is a burst.
		for (int i = 1; i <= this.count; i++) {
			long at = this.sent[Math.floorMod(this.next - i, SIZE)];
			// A send exactly 50ms old is outside the window.
			if (nanos - at >= WINDOW_NANOS) {
				break;
			}
			inWindow++;
		}
		if (inWindow > this.max) {
			this.max = inWindow;
		}
		if (inWindow > BURST) {
			this.bursts++;
		}
		return inWindow;
	}

	int max() {
		return this.max;
	}

	long bursts() {
		return this.bursts;
	}
}
