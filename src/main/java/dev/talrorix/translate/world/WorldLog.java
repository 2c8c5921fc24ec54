package dev.talrorix.translate.world;

import dev.talrorix.Talrorix;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Once-per-key {@code debug} logging for the world path.
 *
 * <p>{@link #once} emits the first occurrence of a key and stays silent thereafter.
 *
 * <p>The seen-set is bounded so a stream of <em>distinct</em> keys cannot grow
 * it without limit; past the cap an occurrence is dropped silently.
 */
public final class WorldLog {
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    /**
     * Past 2048 keys, new keys are never logged. Keys already seen stay silent either way.
     */
    private static final int MAX_SEEN = 2048;

    private WorldLog() {}

    /** Logs {@code message} at debug the first time {@code key} is seen. */
    public static void once(String key, String message, Object... args) {
        // The size check and the add are separate steps, so concurrent callers may push the set
        // slightly past the cap.
        if (SEEN.size() < MAX_SEEN && SEEN.add(key)) {
            Talrorix.LOG.debug(message, args);
        }
    }
}
