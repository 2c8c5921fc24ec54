/*
 * Logs movement messages at debug level, each key at most once, using one concurrent key set
 * shared by all callers.
 */
package dev.talrorix.translate.movement;

import dev.talrorix.Talrorix;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Logs each movement message once per key, at debug level. */
public final class MovementLog {

    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    private static final int MAX_SEEN = 2048;

    private MovementLog() {
    }

    public static void once(String key, String message) {
        // add returns false for a repeated key, and once MAX_SEEN keys are held nothing more is
        // logged, even for new keys.
        if (SEEN.size() < MAX_SEEN && SEEN.add(key)) {
            Talrorix.LOG.debug("Movement: {}", message);
        }
    }
}
