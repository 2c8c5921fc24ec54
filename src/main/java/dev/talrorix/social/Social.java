package dev.talrorix.social;

import dev.talrorix.account.XboxCredentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The social layer's shared plumbing: the HTTP client, the session directory, a Realms call
 * engine, the executors, and one rate budget for each account.
 */
public final class Social {

    private final XboxHttp http;
    private final SessionDirectory directory;
    private final RealmsApi realms;
    private final ScheduledExecutorService executor;
    private final Executor mainThread;
    /**
     * One budget per xuid. computeIfAbsent on a ConcurrentHashMap creates at most one even when
     * callers race.
     */
    private final Map<String, RateBudget> budgets = new ConcurrentHashMap<>();

    public Social(XboxHttp http, ScheduledExecutorService executor, Executor mainThread) {
        this.http = http;
        // The directory and the Realms engine share this one HTTP client.
        this.directory = new SessionDirectory(http);
        this.realms = new RealmsApi(new RealmsHttp(http));
        this.executor = executor;
        this.mainThread = mainThread;
    }

    /**
     * A scheduled executor with two daemon threads, named "Talrorix Social n", that removes
     * cancelled tasks from its queue.
     */
    public static ScheduledExecutorService newExecutor() {
        // The counter is shared by every thread the factory makes, so the names run 1, 2, …
        AtomicInteger count = new AtomicInteger();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2,
                task -> {
                    Thread thread = new Thread(task, "Talrorix Social " + count.incrementAndGet());
                    // Daemon threads do not keep the JVM alive at shutdown.
                    thread.setDaemon(true);
                    return thread;
                });
        // Without this, a cancelled delayed task stays in the queue until its delay runs out.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    public XboxHttp http() {
        return http;
    }

    public SessionDirectory directory() {
        return directory;
    }

    public RealmsApi realms() {
        return realms;
    }

    public ScheduledExecutorService executor() {
        return executor;
    }

    public Executor mainThread() {
        return mainThread;
    }

    /** The rate budget for an account, keyed by its xuid and created on first use. */
    public RateBudget budget(XboxCredentials credentials) {
        return budgets.computeIfAbsent(credentials.xuid(), xuid -> new RateBudget());
    }
}
