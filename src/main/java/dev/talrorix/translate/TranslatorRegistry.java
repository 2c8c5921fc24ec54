/*
 * Routes Bedrock and Java packets to handlers registered for their exact packet class, running
 * them in registration order. An exception from one handler is caught so the rest still run.
 * Failures are counted every time but logged once per handler class and packet type. Packets with
 * no translator are logged at debug level once per class.
 */
package dev.talrorix.translate;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

/**
 * Dispatch table from packet type to handler.
 */
public final class TranslatorRegistry {
    /**
     * Keys are concrete packet classes, so a subclass of a registered type finds no entry. A list
     * is created only when a handler is added, so a present key never maps to an empty list.
     */
    private final Map<Class<?>, List<BedrockHandler<?>>> bedrock = new HashMap<>();
    private final Map<Class<?>, List<JavaHandler<?>>> java = new HashMap<>();
    /**
     * Shared by both directions, so a class reported unhandled on one side is not reported again
     * on the other.
     */
    private final Set<Class<?>> reportedUnhandled = ConcurrentHashMap.newKeySet();
    private final Set<String> reportedFailures = ConcurrentHashMap.newKeySet();

    public <P extends BedrockPacket> void onBedrock(Class<P> type, BedrockHandler<P> handler) {
        bedrock.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    public <P extends Packet<?>> void onJava(Class<P> type, JavaHandler<P> handler) {
        java.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    public boolean handlesBedrock(Class<?> type) {
        return bedrock.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public void dispatchBedrock(TalrorixSession session, BedrockPacket packet) {
        List<BedrockHandler<?>> handlers = bedrock.get(packet.getClass());
        if (handlers == null) {
            if (reportedUnhandled.add(packet.getClass())) {
                Talrorix.LOG.debug("No translator for Bedrock {}", packet.getPacketType());
            }
            return;
        }
        for (BedrockHandler handler : handlers) {
            try {
                handler.handle(session, packet);
            } catch (Throwable t) {
                failed(handler, packet.getClass(), t);
            }
        }
    }

    /**
     * The dedup key joins the two class names, as in H/P for handler class H failing on packet
     * class P. A repeat of the same pair only increments the counter.
     */
    private void failed(Object handler, Class<?> packetType, Throwable error) {
        DebugStats.inc("session.handlerErrors");
        if (reportedFailures.add(handler.getClass().getName() + '/' + packetType.getName())) {
            Talrorix.LOG.error("Translator {} failed on {}",
                    handler.getClass().getName(), packetType.getSimpleName(), error);
        }
    }

    /**
     * Returns true when at least one handler returned true, and false when none is registered.
     * Unlike dispatchJava, it logs nothing for unconsumed packets.
     */
    @SuppressWarnings("unchecked")
    public boolean dispatchJavaConsumed(TalrorixSession session, Packet<?> packet) {
        List<JavaHandler<?>> handlers = java.get(packet.getClass());
        boolean consumed = false;
        if (handlers != null) {
            for (JavaHandler handler : handlers) {
                try {
                    // Because |= does not short-circuit, every handler runs even after one has
                    // consumed the packet. A handler that throws leaves consumed unchanged.
                    consumed |= handler.handle(session, packet);
                } catch (Throwable t) {
                    failed(handler, packet.getClass(), t);
                }
            }
        }
        return consumed;
    }

    @SuppressWarnings("unchecked")
    public void dispatchJava(TalrorixSession session, Packet<?> packet) {
        List<JavaHandler<?>> handlers = java.get(packet.getClass());
        boolean consumed = false;
        if (handlers != null) {
            for (JavaHandler handler : handlers) {
                try {
                    consumed |= handler.handle(session, packet);
                } catch (Throwable t) {
                    failed(handler, packet.getClass(), t);
                }
            }
        }
        // This branch is also reached when handlers exist but all of them returned false or threw,
        // so that class is logged as untranslated.
        if (!consumed && reportedUnhandled.add(packet.getClass())) {
            Talrorix.LOG.debug("No translator for Java {}", packet.type());
        }
    }

    @FunctionalInterface
    public interface BedrockHandler<P extends BedrockPacket> {
        void handle(TalrorixSession session, P packet);
    }

    @FunctionalInterface
    public interface JavaHandler<P extends Packet<?>> {
        boolean handle(TalrorixSession session, P packet);
    }
}
