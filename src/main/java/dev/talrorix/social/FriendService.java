package dev.talrorix.social;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The friends list, fetched and kept fresh for the screens that show it.
 *
 * <p>The screens observe this service through listeners; they never fetch
 * themselves. The fetch runs on {@link Social#executor()} and its result is applied
 * on {@link Social#mainThread()}, tagged with a generation so a result for an account
 * that is no longer selected is dropped.</p>
 *
 * <p>Automatic refreshes are spaced by {@link #AUTO_MS}, manual ones by
 * {@link #MANUAL_GAP_MS} (or {@link #RETRY_GAP_MS} after a failure), and a rate
 * limit holds every fetch until the service's retry delay has passed. A failed
 * fetch keeps showing the last good list.</p>
 *
 * <p>The account and the clock are injected, which lets the flow control be tested
 * without a client running.</p>
 */
public final class FriendService {

	/** Older than this, opening the screens fetches again; newer, they reuse it. */
	static final long STALE_MS = 30_000;

	/** How often an open screen refreshes on its own. */
	static final long AUTO_MS = 60_000;

	/** Minimum gap between two refreshes the player asked for. */
	static final long MANUAL_GAP_MS = 15_000;

	/** Gap after a failed refresh, so "Try again" cannot hammer a failing service. */
	static final long RETRY_GAP_MS = 5_000;

	/** How long the last worlds lookup may stand in when a new one is not made. */
	static final long WORLDS_REUSE_MS = 120_000;

	/** Where the list stands. */
	public enum Phase {
		/** No usable account is selected. */
		NO_ACCOUNT,
		/** No list yet. */
		LOADING,
		/** The list is present; {@link View#problem()} may still note a failed refresh. */
		READY,
		/** The last fetch failed and there is no list to keep showing. */
		ERROR
	}

	/**
	 * What the UI shows instead of, or next to, a list: a translation key, its English
	 * fallback, the arguments for it, and whether signing in again is the remedy.
	 */
	public record Problem(String key, String english, List<Object> args, boolean signIn) {

		public Problem {
			// List.copyOf throws on a null list or a null element, so every argument of a Problem
			// must be non-null.
			args = List.copyOf(args);
		}

		static Problem of(final String key, final Object... args) {
			// List.of throws on a null element as well, so Problem.of accepts only non-null
			// arguments.
			return new Problem(key, SocialText.english(key), List.of(args), false);
		}
	}

	/**
	 * What either screen renders. Immutable: observers get a snapshot and never race
	 * the worker. {@code refreshing} marks a fetch in flight; {@code refreshAllowedAtMs}
	 * when the next manual refresh may run.
	 */
	public record View(Phase phase, FriendsList list, Problem problem, boolean refreshing, long refreshAllowedAtMs) {}

	// --- wiring ---

	private final Social social;
	private final Supplier<Account> account;
	private final LongSupplier clock;
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	// --- client-thread state ---

	private volatile View view = new View(Phase.LOADING, null, null, false, 0L);
	private String key;
	private long generation;
	/**
	 * Halved rather than Long.MIN_VALUE, so "now - lastStartMs" and "lastStartMs + gap" cannot
	 * overflow. The first tick then sees a gap of about 4.6e18 ms, which is well past AUTO_MS.
	 */
	private long lastStartMs = Long.MIN_VALUE / 2;
	private long lastManualMs = Long.MIN_VALUE / 2;
	private long heldUntilMs;
	private List<ActivityHandle> lastHandles;
	private long lastHandlesMs;

	public FriendService(final Social social, final Supplier<Account> account) {
		this(social, account, System::currentTimeMillis);
	}

	/** Injectable clock for tests; production uses the wall clock. */
	FriendService(final Social social, final Supplier<Account> account, final LongSupplier clock) {
		this.social = social;
		this.account = account;
		this.clock = clock;
	}

	/** The state both screens render. */
	public View view() {
		return this.view;
	}

	/** Observers are notified after every published state. */
	public void addListener(final Runnable listener) {
		this.listeners.add(listener);
	}

	public void removeListener(final Runnable listener) {
		this.listeners.remove(listener);
	}

	// --- the fetch, driven by the screens ---

	/**
	 * A screen opened. Fetches only when no list is shown or the shown one is older
	 * than {@link #STALE_MS}, and never during a hold.
	 */
	public void shown() {
		syncAccount();
		final FriendsList current = this.view.list();
		// A fetch already in flight is never doubled. A screen opened during a hold waits for a
		// later tick or manual refresh.
		if (this.view.phase() == Phase.NO_ACCOUNT || this.view.refreshing() || this.clock.getAsLong() < this.heldUntilMs) {
			return;
		}
		if (current == null || this.clock.getAsLong() - current.fetchedAtMs() >= STALE_MS) {
			start(false);
		}
	}

	/**
	 * Called each client tick while a screen is open: refreshes the list at most once
	 * per {@link #AUTO_MS} and never during a hold. Picks up account changes.
	 */
	public void tick() {
		syncAccount();
		if (this.view.phase() == Phase.NO_ACCOUNT || this.view.refreshing()) {
			return;
		}
		final long now = this.clock.getAsLong();
		if (now < this.heldUntilMs) {
			return;
		}
		// A failing service is not retried in the background.
		if (this.view.list() == null && this.view.phase() == Phase.ERROR) {
			return;
		}
		if (now - this.lastStartMs >= AUTO_MS) {
			start(false);
		}
	}

	/**
	 * The player asked for fresh data. Refuses (returns false) while a fetch is in
	 * flight, while held, or when the minimum gap has not passed.
	 */
	public boolean refresh() {
		syncAccount();
		if (this.view.phase() == Phase.NO_ACCOUNT || this.view.refreshing() || manualWaitMs() > 0) {
			return false;
		}
		this.lastManualMs = this.clock.getAsLong();
		start(true);
		return true;
	}

	/** How long until a manual refresh may run; 0 when it may run now. */
	public long manualWaitMs() {
		final long now = this.clock.getAsLong();
		// After a failure the shorter retry gap applies. For example, with no problem, a last
		// start at 100_000 and now at 110_000, the gate is 115_000 and the wait is 5_000.
		final long gap = this.view.problem() == null && this.view.phase() != Phase.ERROR ? MANUAL_GAP_MS : RETRY_GAP_MS;
		// The later of the manual and automatic starts counts, so an automatic refresh also pushes
		// back the next manual one. A rate-limit hold overrides both.
		final long gateMs = Math.max(this.heldUntilMs, Math.max(this.lastManualMs, this.lastStartMs) + gap);
		return Math.max(0L, gateMs - now);
	}

	/**
	 * Re-reads the selected account. A different (or newly available) account drops
	 * the list and bumps the generation so any in-flight result is discarded.
	 */
	public void syncAccount() {
		final Account selected = this.account.get();
		// A missing account and one without Xbox credentials both count as no account.
		final XboxCredentials creds = selected == null ? null : XboxCredentials.of(selected);
		final String accountKey = creds == null ? null : keyOf(selected, creds);
		if (accountKey == null) {
			// The NO_ACCOUNT state is published only on the change, so ticks without an account do
			// not notify listeners every time.
			if (this.view.phase() != Phase.NO_ACCOUNT) {
				this.key = null;
				// Bumping the generation makes finish() drop the result of any fetch started for
				// the previous account.
				this.generation++;
				reset();
				publish(new View(Phase.NO_ACCOUNT, null, null, false, 0L));
			}
			return;
		}
		if (!accountKey.equals(this.key)) {
			this.key = accountKey;
			this.generation++;
			reset();
			publish(new View(Phase.LOADING, null, null, false, 0L));
		}
	}

	/**
	 * Everything here belongs to the previous account: its worlds lookup, its hold and its refresh
	 * gates. Gates go back to the overflow-safe minimum so the new account fetches at once.
	 */
	private void reset() {
		this.lastHandles = null;
		this.lastHandlesMs = 0L;
		this.heldUntilMs = 0L;
		this.lastStartMs = Long.MIN_VALUE / 2;
		this.lastManualMs = Long.MIN_VALUE / 2;
	}

	private static String keyOf(final Account account, final XboxCredentials creds) {
		final String xuid = creds.xuid();
		// Without a xuid the account uuid keys the account, so switching between such accounts
		// still counts as a change.
		return xuid == null || xuid.isBlank() ? "account:" + account.uuid() : xuid;
	}

	// --- the worker ---

	private void start(final boolean manual) {
		final Account selected = this.account.get();
		final XboxCredentials creds = selected == null ? null : XboxCredentials.of(selected);
		// When the credentials are gone, nothing is published and the refreshing flag stays off.
		if (creds == null) {
			return; // no account to fetch for
		}
		final long started = this.clock.getAsLong();
		// Set before the fetch, so AUTO_MS spacing counts from the start of a fetch, not from its
		// end.
		this.lastStartMs = started;
		// Captured on the client thread. finish() compares it with the generation current at that
		// point.
		final long ticket = this.generation;
		// Worlds older than WORLDS_REUSE_MS are not reused. The list then shows worlds as unknown
		// if no fresh lookup succeeds.
		final List<ActivityHandle> reusable = this.lastHandles != null
				&& started - this.lastHandlesMs < WORLDS_REUSE_MS ? this.lastHandles : null;
		// Refreshing keeps the current list and phase on screen. Without a list, an old problem is
		// cleared so the loading state shows no stale error.
		final Phase phase = this.view.list() == null ? Phase.LOADING : this.view.phase();
		publish(new View(phase, this.view.list(), this.view.list() == null ? null : this.view.problem(), true, this.view.refreshAllowedAtMs()));

		DebugStats.inc(manual ? "social.list.manualRefreshes" : "social.list.refreshes");
		this.social.executor().execute(() -> {
			// finish() runs on the main thread and drops results whose ticket is outdated.
			final Result result = fetch(creds, reusable, started);
			// The service's state is only touched on the main thread, so the result is handed back
			// there rather than applied on the worker.
			this.social.mainThread().execute(() -> finish(ticket, result));
		});
	}

	/** One fetch: the friends are required, the worlds fall back to the last lookup. */
	private record Result(FriendsList list, List<ActivityHandle> handles, long handlesAtMs, Problem problem, long holdUntilMs) {}

	private Result fetch(final XboxCredentials creds, final List<ActivityHandle> reusable, final long started) {
		final RateBudget budget = this.social.budget(creds);
		final List<Friend> friends;
		try {
			friends = PeopleHub.friends(this.social.http(), creds, budget);
		} catch (final IOException | RuntimeException e) {
			// Without the friends the whole fetch fails. A rate limit also yields a hold.
			return new Result(null, null, 0L, problem(e), holdUntil(e));
		}

		List<ActivityHandle> handles = null;
		long handlesAt = 0L;

		// Only look up worlds while the budget allows it right away; otherwise the
		// last lookup stands in.
		if (budget.waitMs(RateBudget.Bucket.HANDLE_QUERY) == 0L) {
			try {
				handles = this.social.directory().query(creds, budget);
				handlesAt = this.clock.getAsLong();
			} catch (final IOException | RuntimeException e) {
				DebugStats.inc("social.list.worldFailures");
				Talrorix.LOG.debug("Looking up friends' worlds failed: {}", e.toString());
			}
		}

		final boolean fresh = handles != null;
		if (!fresh) {
			handles = reusable;
		}
		// The list's age is taken at build time. STALE_MS therefore counts from the end of the
		// fetch.
		final FriendsList list = FriendsList.build(creds.xuid(), creds.gamertag(), friends, handles, this.clock.getAsLong());
		Talrorix.LOG.info(
				"Xbox friends: {} friends, {} in a joinable world{}",
				list.size(), list.joinable().size(), fresh ? "" : handles == null ? " (worlds unknown)" : " (worlds from the last lookup)"
		);
		// Only a fresh lookup is returned for storing, so reusing old worlds never renews their
		// age.
		return new Result(list, fresh ? handles : null, handlesAt, null, 0L);
	}

	private void finish(final long ticket, final Result result) {
		// The ticket check comes first, so a stale result changes neither the hold nor the stored
		// worlds.
		if (ticket != this.generation) {
			return; // the account changed while this was in flight
		}
		if (result.holdUntilMs() > 0) {
			// The longer hold wins, so a shorter retry-after cannot cut short an earlier hold.
			this.heldUntilMs = Math.max(this.heldUntilMs, result.holdUntilMs());
		}
		if (result.handles() != null) {
			this.lastHandles = result.handles();
			this.lastHandlesMs = result.handlesAtMs();
		}
		// For example, a start at 200_000 with no hold allows the next manual refresh at 215_000.
		final long allowed = Math.max(this.heldUntilMs, this.lastStartMs + MANUAL_GAP_MS);
		if (result.list() != null) {
			DebugStats.note("social.list.size", String.valueOf(result.list().size()));
			DebugStats.note("social.list.joinable", String.valueOf(result.list().joinable().size()));
			publish(new View(Phase.READY, result.list(), null, false, allowed));
			return;
		}
		// A failed refresh keeps the last good list on screen and notes the problem.
		DebugStats.inc("social.list.failures");
		final FriendsList old = this.view.list();
		// With an earlier list the phase stays READY and the problem is shown next to it. ERROR
		// appears only when there is nothing to show.
		publish(new View(old == null ? Phase.ERROR : Phase.READY, old, result.problem(), false, allowed));
	}

	/** When a rate-limited fetch may be retried; 0 when the failure was not a rate limit. */
	private long holdUntil(final Throwable e) {
		if (e instanceof final XboxServiceException service && service.rateLimited()) {
			// Holds for at least one second, even when the service sends no delay or a zero delay.
			return this.clock.getAsLong() + Math.max(1_000L, service.retryAfterMs());
		}
		return 0L;
	}

	/** What a fetch failure means to the player. */
	static Problem problem(final Throwable e) {
		if (e instanceof final AccountException account) {
			return new Problem(account.translationKey(), account.english(), List.of(), true);
		}
		if (e instanceof final XboxServiceException service) {
			// An unauthorized answer is remedied by signing in again.
			if (service.status() == 401) {
				return new Problem("talrorix.social.error.sign_in", SocialText.english("talrorix.social.error.sign_in"), List.of(), true);
			}
			if (service.rateLimited()) {
				// The wait is rounded up to whole seconds, with a minimum of 1. For example, 1_500
				// ms shows as 2 and 0 ms shows as 1.
				return Problem.of("talrorix.social.error.slow_down", Math.max(1L, (service.retryAfterMs() + 999L) / 1000L));
			}
			if (service.noAnswer()) {
				return Problem.of("talrorix.social.error.network");
			}
			if (service.status() == XboxServiceException.SERVICE_DEFAULT) {
				return Problem.of("talrorix.social.error.defaults");
			}
			return Problem.of("talrorix.social.error.service", service.status());
		}
		// The details belong in the log, not on the screen.
		Talrorix.LOG.debug("Loading the friends list failed", e);
		return Problem.of("talrorix.social.error.service", "?");
	}

	/** Publishes the state; a failing listener is logged and does not stop the others. */
	private void publish(final View next) {
		// The volatile write happens before any listener runs, so listeners that read view() see
		// the new state.
		this.view = next;
		// The copy-on-write list lets a listener remove itself while it is being notified.
		for (final Runnable listener : this.listeners) {
			try {
				listener.run();
			} catch (final RuntimeException e) {
				Talrorix.LOG.error("A friends list listener failed", e);
			}
		}
	}
}
