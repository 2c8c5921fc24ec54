package dev.talrorix.translate.world.chunk;

import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared worker pool for chunk translation: two low-priority daemon threads
 * that shrink back to zero when idle. Tasks run by rank, lower first, then in
 * submission order. Test hooks run the work inline or on another executor
 * (see {@link #setExecutor}).
 */
public final class ChunkWorkers {

	/** Rank of normal chunk work. */
	public static final int DEFAULT_RANK = 8;

	private static final AtomicInteger THREAD_IDS = new AtomicInteger();

	private static final AtomicLong SUBMITTED = new AtomicLong();

	/**
	 * With core and max both 2 and an unbounded queue, the pool never grows past two threads. The
	 * comparator casts every queued task to Ranked.
	 */
	private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
			2, 2, 30L, TimeUnit.SECONDS,
			new PriorityBlockingQueue<>(64, Comparator.comparingLong((Runnable task) -> ((Ranked) task).order())),
			runnable -> {
				var thread = new Thread(runnable, "Talrorix chunk worker " + THREAD_IDS.incrementAndGet());
				thread.setDaemon(true);
				thread.setPriority(2);
				return thread;
			});

	static {
		// Lets idle threads exit after 30 seconds, down to zero.
		POOL.allowCoreThreadTimeOut(true);
	}

	private static volatile boolean direct;

	private static volatile Executor override;

	/** One queued task with its ordering key, ranks before FIFO order. */
	private record Ranked(long order, Runnable task) implements Runnable {
		@Override
		public void run() {
			task.run();
		}
	}

	private ChunkWorkers() {}

	/** The pool at the default rank, or a test hook when one is set. */
	public static Executor executor() {
		return executor(DEFAULT_RANK);
	}

	/** A {@link #executor()} submitting one task at a rank: lower runs sooner. */
	public static Executor executor(int rank) {
		// An executor override takes precedence over direct mode.
		var test = override;
		if (test != null) {
			return test;
		}
		if (direct) {
			return Runnable::run;
		}
		// The rank is clamped to 0 to 65535 and placed in bits 47 to 62, keeping the sign bit
		// clear. The low 47 bits hold the submission count, so ordering goes by rank and then by
		// FIFO. For example, rank 8 gives 8 << 47.
		long bucket = (long) Math.min(Math.max(rank, 0), 0xffff) << 47;
		return task -> POOL.execute(new Ranked(bucket | (SUBMITTED.getAndIncrement() & 0x7fffffffffffL), task));
	}

	/** Test hook: run chunk workers inline on the submitting thread. */
	public static void setDirect(boolean direct) {
		ChunkWorkers.direct = direct;
	}

	/** Test hook: run chunk work on the given executor instead of the pool. */
	public static void setExecutor(Executor executor) {
		override = executor;
	}

	/** Tasks waiting for a worker. */
	public static int queued() {
		// Counts only waiting tasks, not the ones already running.
		return POOL.getQueue().size();
	}
}
