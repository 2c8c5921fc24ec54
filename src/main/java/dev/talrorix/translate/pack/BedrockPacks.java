package dev.talrorix.translate.pack;

import dev.talrorix.bedrock.PackHandler;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks one {@link PackNegotiation} per live Bedrock session, so the negotiation can be
 * looked up later via {@link #negotiation}. A weak map so an ended session's negotiation
 * is dropped without an explicit teardown hook.
 */
public final class BedrockPacks {
    // Weak keys: entries go away once the session object becomes unreachable.
    private static final Map<TalrorixSession, PackNegotiation> NEGOTIATIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private BedrockPacks() {
    }

    /** A fresh negotiation for the current session, registered for later lookup. */
    public static PackHandler handler() {
        // The session may be null. The negotiation is still returned, but it is not registered, so
        // negotiation() will not find it.
        TalrorixSession session = SessionManager.current();
        PackNegotiation negotiation = new PackNegotiation(session);
        if (session != null) {
            // A second handler() for the same session replaces the earlier negotiation.
            NEGOTIATIONS.put(session, negotiation);
        }
        return negotiation;
    }

    /** The negotiation for this Bedrock session, or null if none was registered. */
    public static PackNegotiation negotiation(TalrorixSession session) {
        return session == null ? null : NEGOTIATIONS.get(session);
    }

    /** Drop one Bedrock session's pack negotiation state. */
    static void forget(TalrorixSession session) {
        // Removes the entry right away rather than waiting for the weak key to be collected.
        NEGOTIATIONS.remove(session);
    }
}
