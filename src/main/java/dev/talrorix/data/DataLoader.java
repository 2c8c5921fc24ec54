package dev.talrorix.data;

import dev.talrorix.Talrorix;
import dev.talrorix.translate.Modules;
import dev.talrorix.translate.TranslatorModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Reads and parses all bundled data assets off the startup thread. Call {@link #init()} early and
 * {@link #ready} to join.
 */
public final class DataLoader {

    /**
     * Completed exactly once, by the loader thread, after every module has been attempted. A
     * module that throws does not fail the future, so joining never reports an error.
     */
    private static final CompletableFuture<Void> READY = new CompletableFuture<>();
    private static volatile boolean started;

    private DataLoader() {
    }

    /**
     * Starts background data loading (idempotent).
     */
    public static synchronized void init() {
        // The method is synchronized, so two concurrent callers cannot both pass this check and
        // start two loader threads.
        if (started) {
            return;
        }
        started = true;
        Thread t = new Thread(DataLoader::loadAll, "Talrorix data loader");
        // Daemon, so an unfinished load never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void loadAll() {
        long start = System.nanoTime();
        for (TranslatorModule module : Modules.all()) {
            try {
                module.loadData();
            } catch (Throwable t) {
                Talrorix.LOG.error("Talrorix data for {} failed to load", module.getClass().getSimpleName(), t);
            }
        }
        Talrorix.LOG.info("Talrorix data loaded in {} ms", (System.nanoTime() - start) / 1_000_000L);
        READY.complete(null);
    }

    /**
     * A future that completes when all data is loaded.
     */
    public static CompletableFuture<Void> ready() {
        // Asking for the future also starts loading, so a caller that never called init() cannot
        // wait forever.
        init();
        return READY;
    }

    /**
     * Unlike ready(), this does not start loading.
     */
    public static boolean isReady() {
        return READY.isDone();
    }

    public static void awaitReady(long timeout, TimeUnit unit) throws Exception {
        // Throws TimeoutException if loading outlasts the timeout.
        ready().get(timeout, unit);
    }

    /**
     * Opens a bundled data file by path relative to {@code /assets/talrorix/data/}.
     */
    public static InputStream resource(String relative) throws IOException {
        InputStream in = DataLoader.class.getResourceAsStream("/assets/talrorix/data/" + relative);
        if (in == null) {
            throw new IOException("missing bundled data: " + relative);
        }
        return in;
    }
}
