package dev.talrorix.physics;

/**
 * Local rendering offset that eases out absolute position changes and decays over time.
 */
public final class RenderSmoothing {

	/**
	 * 150 ms is six time constants. exp(-6) ≈ 0.0025 remains at the cutoff, and there the offset
	 * snaps to zero.
	 */
	static final double TIME_CONSTANT_NANOS = 25_000_000.0;
	static final long END_NANOS = 150_000_000L;

	/** Moves at least this long clear the offset instead of being smoothed. */
	public static final double SNAP_DISTANCE = 6.0;

	private static final double NEGLIGIBLE = 1.0e-4;

	private double x, y, z;
	private long since;
	private boolean active;

	/**
	 * Preserves the last visible position across an absolute move.
	 *
	 * @return false when the move was too large to smooth.
	 */
	public boolean moved(final double dx, final double dy, final double dz, final long nanos) {
		final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Written as !(length < SNAP_DISTANCE) so a NaN length also clears.
		if (!(length < SNAP_DISTANCE)) {
			clear();
			return false;
		}
		if (length < NEGLIGIBLE) return true;
		// Fold the new move into the remaining, decayed offset.
		final double fade = fade(nanos);
		// The move is subtracted so the drawn position stays put. For example, dx = +1 with no
		// prior offset leaves x = -1, which then decays.
		x = x * fade - dx;
		y = y * fade - dy;
		z = z * fade - dz;
		since = nanos;
		active = true;
		return true;
	}

	/** {@code {x, y, z}} local offset to apply at {@code nanos}, or null when settled. */
	public double[] offset(final long nanos) {
		if (!active) return null;
		final double fade = fade(nanos);
		if (fade == 0) {
			clear();
			return null;
		}
		return new double[]{x * fade, y * fade, z * fade};
	}

	private double fade(final long nanos) {
		if (!active) return 0;
		// A clock reading earlier than since counts as age 0.
		final long age = Math.max(0, nanos - since);
		if (age >= END_NANOS) return 0;
		return Math.exp(-age / TIME_CONSTANT_NANOS);
	}

	public void clear() {
		x = y = z = 0;
		active = false;
	}

	public boolean active() {
		return active;
	}
}
