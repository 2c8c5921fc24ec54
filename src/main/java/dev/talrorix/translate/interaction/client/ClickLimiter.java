package dev.talrorix.translate.interaction.client;

/**
 * Caps clicks at {@link #LIMIT} per {@link #WINDOW_TICKS} client ticks and at most one per tick, with an optional
 * wall-clock rate limit. The timestamps are caller-supplied client ticks so the contract is testable without Minecraft.
 */
public final class ClickLimiter {
	public static final int LIMIT = 18;
	public static final int WINDOW_TICKS = 20;

	/**
	 * Default pacing rate in clicks per second.
	 */
	public static final int DEFAULT_CPS = 10;
	/**
	 * Lowest and highest allowed cap. At most one click is accepted per client tick, so 20/s is the most a limiter can honor.
	 */
	public static final int MIN_CPS = 4;
	public static final int MAX_CPS = 20;
	/**
	 * Presses that may land back-to-back before the rate cap starts shaping them.
	 */
	public static final double BURST = 2.0;

	/**
	 * Ring buffer of the last LIMIT accepted ticks. Once full, accepted[next] is the oldest of
	 * them.
	 */
	private final long[] accepted = new long[LIMIT];
	private int next;
	private int count;
	/**
	 * No ordinary tick matches this, so the first click always passes the same-tick check.
	 */
	private long lastTick = Long.MIN_VALUE;
	private double tokens = BURST;
	private long refilledAt;
	private boolean timed;

	/**
	 * A click with no usable timestamp; only the tick window applies.
	 */
	public boolean tryClick(final long tick) {
		return tryClick(tick, true);
	}

	/**
	 * {@code tick} is one client tick; a second click in the same tick is refused. With {@code limitRate} false the
	 * window cap is skipped.
	 */
	public boolean tryClick(final long tick, final boolean limitRate) {
		// A zero cps disables pacing, so the zero timestamp is never read.
		return tryClick(tick, 0L, limitRate, 0);
	}

	/**
	 * Additionally refuses anything that arrives faster than {@code cps} per second, metered in wall-clock time. A
	 * non-positive {@code cps} disables this rate shaping (the window still applies).
	 */
	public boolean tryClick(final long tick, final long nanos, final boolean limitRate, final int cps) {
		final boolean paced = limitRate && cps > 0;
		// Refills before any refusal. Time spent on refused clicks is still credited on the next
		// refill.
		if (paced) refill(nanos, cps);
		// Applies even when limitRate is false.
		if (tick == lastTick) return false;
		// For example, after 18 clicks at ticks 0..17, a click at tick 19 is refused (19 − 0 < 20)
		// and one at tick 20 passes.
		if (limitRate && count == LIMIT && tick - accepted[next] < WINDOW_TICKS) return false;
		if (paced && tokens < 1) return false;

		lastTick = tick;
		accepted[next] = tick;
		next = (next + 1) % LIMIT;
		// count saturates at LIMIT and never wraps.
		if (count < LIMIT) count++;
		if (paced) tokens -= 1;
		return true;
	}

	private void refill(final long nanos, final int cps) {
		if (!timed) {
			// The first click sees the full burst: its interval is unknowable.
			timed = true;
			tokens = BURST;
		} else {
			// A clock that steps backwards credits no tokens.
			final long elapsed = Math.max(0, nanos - refilledAt);
			// For example, 150 ms at 10 cps adds 1.5 tokens, capped at BURST.
			tokens = Math.min(BURST, tokens + elapsed * (double) cps / 1_000_000_000.0);
		}
		refilledAt = nanos;
	}

	public void reset() {
		// refilledAt is left as is. With timed false, the next refill overwrites it before any
		// read.
		next = 0;
		count = 0;
		lastTick = Long.MIN_VALUE;
		tokens = BURST;
		timed = false;
	}
}
