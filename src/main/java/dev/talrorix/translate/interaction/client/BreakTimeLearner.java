package dev.talrorix.translate.interaction.client;

import dev.talrorix.translate.interaction.BedrockBreakTime;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Learns, per (block state, tool, efficiency, active effects), the factor by which the server's break time exceeds
 * our own prediction. A hint that agrees with the prediction erases a learned factor again.
 */
public final class BreakTimeLearner {

	/** Largest slowdown, relative to our own tick count, that a hint may teach; slower hints are ignored. */
	public static final double MAX_FACTOR = 4.0;

	// Keeps a learned factor just under the exact ratio.
	private static final double EXACT = 0.999999999;

	/**
	 * The block state together with the tool, its efficiency level and the active effect levels.
	 */
	public record Key(BlockState state, Item tool, int efficiency, int haste, int conduitPower, int miningFatigue) {
	}

	/**
	 * What a hint did to the data. {@code AGREED} and {@code IGNORED} leave everything untouched.
	 */
	public enum Outcome {
		LEARNED,
		CLEARED,
		AGREED,
		IGNORED
	}

	private record Start(int sequence, BlockPos pos, Key key, double damagePerTick, boolean clean) {
	}

	private final Map<Key, Double> factors = new HashMap<>();

	// The break in flight, with the prediction captured at its start. A new start overwrites it.
	private Start pending;

	public void started(final int sequence, final BlockPos pos, final Key key, final double damagePerTick, final boolean clean) {
		// Stores an immutable copy, so a mutable position the caller reuses can't shift the
		// pending break.
		this.pending = new Start(sequence, pos.immutable(), key, damagePerTick, clean);
	}

	/**
	 * Applies the server's hint for the pending break. A hint for another sequence or position, or for a break that was
	 * not clean, is ignored.
	 */
	public Outcome hint(final BlockPos pos, final int sequence, final int data) {
		final Start start = this.pending;
		// On a mismatch the pending break is kept, so a stale hint can't discard the current one.
		if (start == null || start.sequence() != sequence || !start.pos().equals(pos)) return Outcome.IGNORED;

		// A matched hint consumes the pending break even if it is ignored below, so a repeat hint
		// is ignored.
		this.pending = null;

		final int ours = BedrockBreakTime.ticks(start.damagePerTick());
		// Without a usable tick count of our own there is nothing to compare against.
		if (!start.clean() || data <= 0 || ours <= 0 || ours == BedrockBreakTime.NEVER) return Outcome.IGNORED;

		// The hint carries 65535 divided by the server's tick count; at least one tick more than ours does not show
		// here, so the server agrees.
		if (data >= (int) (65535.0 / (ours + 1))) {
			return factors.remove(start.key()) != null ? Outcome.CLEARED : Outcome.AGREED;
		}

		// The epsilon keeps floor from dropping a tick when data divides 65535 exactly but the
		// quotient lands just below the integer.
		final int serverTicks = (int) Math.floor(65535.0 / data + 1e-9);
		// Too large a slowdown is dropped rather than clamped.
		if (serverTicks > ours * MAX_FACTOR) return Outcome.IGNORED;

		// For example, damagePerTick 0.05 and 30 server ticks give a factor of 30 × 0.05 × EXACT,
		// just under 1.5.
		factors.put(start.key(), serverTicks * start.damagePerTick() * EXACT);
		return Outcome.LEARNED;
	}

	/**
	 * The learned factor for the key, or 1.0 when none was learned.
	 */
	public double factor(final Key key) {
		return factors.getOrDefault(key, 1.0);
	}

	public void reset() {
		factors.clear();
		pending = null;
	}
}
