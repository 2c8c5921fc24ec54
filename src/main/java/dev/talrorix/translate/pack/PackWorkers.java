package dev.talrorix.translate.pack;

import dev.talrorix.Talrorix;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

/** One small pool beside the main thread, for pack work. */
public final class PackWorkers {
    private static final AtomicInteger COUNT = new AtomicInteger();

    // Two threads at background priority, daemon so they never hold the JVM open.
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Talrorix pack worker #" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        // Only tasks passed through execute reach this handler; submitted tasks keep their failure
        // in their Future.
        thread.setUncaughtExceptionHandler((t, e) -> Talrorix.LOG.error("Pack worker failed", e));
        return thread;
    });

    private PackWorkers() {
    }

    /** The shared worker pool. */
    public static Executor executor() {
        return POOL;
    }

    /** The client's main-thread executor, or inline where there is no Minecraft to run it on. */
    public static Executor main() {
        Minecraft minecraft = clientOrNull();
        // Minecraft is itself an Executor; the inline fallback runs the task on the calling
        // thread.
        return minecraft != null ? minecraft : Runnable::run;
    }

    /** Null when no client is available. */
    public static Minecraft clientOrNull() {
        try {
            return Minecraft.getInstance();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
