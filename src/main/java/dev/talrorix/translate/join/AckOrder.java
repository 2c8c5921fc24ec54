package dev.talrorix.translate.join;

import dev.talrorix.session.TalrorixSession;

import net.minecraft.network.protocol.Packet;

/**
 * Shortcuts onto {@link JoinController#inAckOrder} for translators.
 */
public final class AckOrder {

    private AckOrder() {}

    /** Run {@code task} in ack order for the session. */
    public static void run(final TalrorixSession session, final Runnable task) {
        JoinController.inAckOrder(session, task);
    }

    /** Send a Java packet in ack order. */
    public static void sendJava(final TalrorixSession session, final Packet<?> packet) {
        // The send is queued like any other ack-ordered task, so the packet may not go out at
        // once.
        run(session, () -> session.sendJava(packet));
    }
}
