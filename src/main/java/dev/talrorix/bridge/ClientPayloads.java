package dev.talrorix.bridge;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Client-side handlers for the {@code talrorix:*} payloads, keyed by payload class.
 *
 * Every {@link TalrorixPayload} is consumed here, whether or not it has a handler.
 */
public final class ClientPayloads {
    private static final Map<Class<?>, Consumer<Object>> HANDLERS = new ConcurrentHashMap<>();

    /** Classes seen without a handler, so the gap is logged once per class rather than per packet. */
    private static final Set<Class<?>> UNHANDLED = ConcurrentHashMap.newKeySet();

    private ClientPayloads() {
    }

    /** Registers the client handler for {@code type}. */
    public static <T extends TalrorixPayload> void register(Class<T> type, Consumer<T> handler) {
        // The cast lets the handler be stored untyped. Registering a class again replaces its
        // earlier handler.
        HANDLERS.put(type, payload -> handler.accept(type.cast(payload)));
    }

    /** Returns whether {@code payload} was addressed to Talrorix and is now consumed. */
    public static boolean handle(Object payload) {
        if (!(payload instanceof TalrorixPayload)) {
            return false;
        }
        // Looked up by exact runtime class, so a subclass of a registered payload class finds no
        // handler.
        Consumer<Object> handler = HANDLERS.get(payload.getClass());
        if (handler == null) {
            // Swallowed regardless: a payload we do not know is dropped.
            if (UNHANDLED.add(payload.getClass())) {
                Talrorix.LOG.debug("No client handler for Talrorix payload {}", payload.getClass().getName());
            }
            return true;
        }
        try {
            handler.accept(payload);
        } catch (RuntimeException failure) {
            DebugStats.inc("bridge.payloadErrors");
            Talrorix.LOG.error("Talrorix payload handler for {} failed", payload.getClass().getSimpleName(), failure);
        }
        return true;
    }
}
