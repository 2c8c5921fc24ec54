package dev.talrorix.session;

/**
 * Holds the one current Bedrock session.
 */
public final class SessionManager {

    /**
     * Volatile so current() and isActive() read without locking. Writes are synchronized so
     * replace and clearCurrent check and set atomically.
     */
    private static volatile TalrorixSession current;

    private SessionManager() {}

    /** The current session, or {@code null} when there is none. */
    public static TalrorixSession current() {
        return current;
    }

    /** Whether a current session exists and has not closed. */
    public static boolean isActive() {
        // Read once so the null check and isClosed apply to the same session.
        TalrorixSession c = current;
        return c != null && !c.isClosed();
    }

    /** Register a new session as current (replacing any stale one). */
    public static synchronized void setCurrent(TalrorixSession session) {
        current = session;
    }

    /** Swap {@code next} in as current only while {@code expected} is still current. */
    public static synchronized boolean replace(TalrorixSession expected, TalrorixSession next) {
        // Identity comparison, so a teardown holding an older session cannot swap out a newer one.
        if (current != expected) return false;
        current = next;
        return true;
    }

    /** Clear the current session only if it is {@code session} (guards a stale teardown racing a new one). */
    public static synchronized void clearCurrent(TalrorixSession session) {
        if (current == session) {
            current = null;
        }
    }
}
