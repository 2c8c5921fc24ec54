package dev.talrorix.translate.movement;

import java.util.concurrent.atomic.AtomicLongArray;

// records when each client tick's input was stamped, in a lock-free ring
// indexed by the tick, so the emitter can measure how long that input waited
// before it was sent
public final class InputClock {
	private static final int SIZE = 64;

	// pair per slot: [2i] the tick, [2i + 1] the stamp
	private static final AtomicLongArray STAMPS = new AtomicLongArray(SIZE * 2);

	public static void stamp(long tick, long nanos) {
		// Tick 130 maps to slot 2, indices 4 and 5. Tick 66 shares that slot, so a stamp
		// overwritten by a later tick yields -1.
		int slot = Math.floorMod(tick, SIZE) * 2;
		STAMPS.set(slot + 1, nanos); // stamp first, tick second
		STAMPS.set(slot, tick);
	}

	// the nanoseconds between the stamp for this tick and the given instant,
	// or -1 when the slot does not hold this tick
	public static long since(long tick, long nanos) {
		int slot = Math.floorMod(tick, SIZE) * 2;
		long at = STAMPS.get(slot + 1);
		if (STAMPS.get(slot) != tick) {
			return -1L;
		}
		return nanos - at;
	}

	private InputClock() {
	}
}
