package dev.talrorix.translate.inventory;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.interaction.InteractionState;
import dev.talrorix.translate.movement.MotorTickPayload;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/**
 * The transient-inventory pacer and its gates: the short-lived, opened-on-demand
 * inventory window used for moves while no screen is shown. It defers to the
 * player's movement, keys and aim, and closes as soon as any of them interrupts.
 * The open/close mechanics live in {@link Containers}.
 */
final class TransientInventory {
    /** Ticks since the last movement before waiting requests may be sent. */
    static final long STILL_TICKS = 4;
    /** Ticks since the last arm swing before waiting requests may be sent. */
    static final long SWING_QUIET_TICKS = 7;
    /** A request still unsent this long after the open is dropped, and its window closes. */
    static final long MAX_WAIT_TICKS = 40;
    /** Minimum spacing between "stand still" hints, so they can't spam chat. */
    static final long HINT_INTERVAL = 40;
    /** Ticks after the open is acknowledged before the first waiting request is sent. */
    static final long OPEN_DWELL_TICKS = 6;
    /** Upper bound of the random extra added to {@link #OPEN_DWELL_TICKS}. */
    static final int OPEN_DWELL_JITTER = 3;
    /** Ticks after a send before a drained transient window closes. */
    static final long CLOSE_DWELL_TICKS = 3;
    /** Upper bound of the random extra added to the close dwell. */
    static final int CLOSE_DWELL_JITTER = 2;
    /** Gap between a transient window's sends, so they do not look frame-perfect. */
    static final long REQUEST_GAP_TICKS = 4;
    /** Upper bound of the random extra added to the send gap. */
    static final int REQUEST_GAP_JITTER = 2;
    /** Minimum gap between a transient close and the next open. */
    static final long REOPEN_TICKS = 3;

    private TransientInventory() {
    }

    /**
     * The reason the player's own movement, keys, item use or mount rules the
     * transient window out right now (for the debug stats), or {@code null} when
     * free to open it.
     */
    static String blocker(InventoryTracker t) {
        // The first matching check decides the reason that is reported.
        if (t.moving() || t.jumpHeld) {
            return "moving";
        }
        if (t.attackHeld || t.useHeld) {
            return "keys";
        }
        if (usingItem(t)) {
            return "usingItem";
        }
        if (riding(t)) {
            return "riding";
        }
        return null;
    }

    /**
     * The pacing gate for swap-key submits (see {@link #submit}'s {@code swapKey}):
     * refuses while a transient window still has requests waiting, or when a new
     * open would follow the last close too closely.
     */
    private static String swapPace(InventoryTracker t, boolean needsOpen) {
        // A swap-key action never stacks onto a transient window that still has requests waiting.
        if (t.transientInventory && t.hasWaitingRequests()) {
            return "busy";
        }
        if (needsOpen && t.tick - t.transientClosedTick < REOPEN_TICKS) {
            return "reopen";
        }
        return null;
    }

    /**
     * Whether the player holds still: no recent movement, no recent arm swing and
     * no active item use.
     */
    static boolean settled(InventoryTracker t) {
        return t.tick - t.lastMoveTick >= STILL_TICKS
                && t.tick - t.lastSwingTick >= SWING_QUIET_TICKS
                && !usingItem(t);
    }

    /** Whether an item use is active. */
    private static boolean usingItem(InventoryTracker t) {
        return t.session.state(InteractionState.class).use.isUsing();
    }

    /** Whether the player is mounted, from the tick stream or the local player's vehicle link. */
    private static boolean riding(InventoryTracker t) {
        if (t.inVehicle) {
            return true;
        }
        TrackedEntity local = t.session.state(EntityTracker.class).localPlayer();
        // Long.MIN_VALUE marks "no vehicle" on the tracked local player.
        return local != null && local.vehicle != TrackedEntity.NONE;
    }

    /**
     * Submit a batch to the live inventory: check the gates when a transient window
     * is involved, simulate the first request, open the transient window first when
     * nothing is open, and submit each request in order. {@code swapKey} marks a
     * swap-key action, which is also paced by {@link #swapPace} and may show a hint
     * when refused because of the player's own input.
     */
    static boolean submit(InventoryTracker t, List<InventoryTracker.RequestBuilder> requests, boolean swapKey) {
        if (requests.isEmpty()) {
            return true;
        }
        // The window is only opened on demand when the server is authoritative and no inventory or
        // container is shown.
        boolean needsOpen = t.serverAuthoritative && !t.inventoryOpen && !t.containerShown();
        if (needsOpen || t.transientInventory) {
            String busy = blocker(t);
            // Only hint when the player's own input caused the refusal.
            boolean told = busy != null;
            if (busy == null && swapKey) {
                busy = swapPace(t, needsOpen);
            }
            if (busy != null) {
                DebugStats.inc("inventory.screenlessRefused");
                DebugStats.note("inventory.screenlessRefusedReason", busy);
                if (swapKey && told) {
                    hint(t);
                }
                return false;
            }
        }
        // Only the first request is checked up front. A later one that fails is caught by the
        // submit loop below.
        var probe = t.simulate(requests.getFirst());
        if (!probe.ok()) {
            DebugStats.inc("inventory.refused");
            return false;
        }
        boolean opened = false;
        if (needsOpen) {
            // The window is opened before submitting, so the requests wait in it until it is
            // acknowledged.
            Containers.openTransientInventory(t, swapKey);
            opened = true;
        }
        for (InventoryTracker.RequestBuilder r : requests) {
            if (!t.submit(r)) {
                // Close a window this call opened if nothing is left waiting in it.
                if (opened && !t.hasWaitingRequests()) {
                    Containers.closeTransientInventory(t);
                }
                return false;
            }
        }
        return true;
    }

    /** The transient window was acknowledged: schedule the first send after the open dwell. */
    static void onAcked(InventoryTracker t) {
        // For example, an acknowledgement at tick 100 gives a first send between ticks 106 and
        // 109.
        t.transientReadyTick = t.tick + OPEN_DWELL_TICKS + jitter(t, OPEN_DWELL_JITTER);
    }

    /**
     * One motor tick: record movement, jump, vehicle and eye position, interrupt
     * the transient window on movement, and interrupt it on any change of the
     * aim once a baseline is known.
     */
    static void onMotorTick(InventoryTracker t, MotorTickPayload tick) {
        t.moveX = tick.moveX();
        t.moveZ = tick.moveZ();
        t.jumpHeld = tick.flags().contains(PlayerAuthInputData.JUMP_DOWN);
        // A negative vehicle id means not mounted.
        t.inVehicle = tick.vehicleJavaId() >= 0;
        t.eyeX = tick.x();
        t.eyeY = tick.y();
        t.eyeZ = tick.z();
        t.hasEyePosition = true;
        if (t.moving() || t.jumpHeld) {
            // Stamping the next tick delays settling by one. A move at tick 10 stores 11, so
            // settled() holds from tick 15.
            t.lastMoveTick = t.tick + 1;
            interrupt(t, "moving");
        }
        if (!t.transientInventory) {
            return;
        }
        if (!t.transientAimKnown) {
            // First tick of a transient window: take the aim as the baseline.
            t.transientAimKnown = true;
            t.transientYaw = tick.yaw();
            t.transientPitch = tick.pitch();
        } else if (Float.compare(tick.yaw(), t.transientYaw) != 0
                || Float.compare(tick.pitch(), t.transientPitch) != 0) {
            interrupt(t, "turning");
        }
    }

    /**
     * An attack/use key edge from the player. Records the held state and, on
     * key-down, interrupts any transient window.
     */
    static void onKeyEdge(InventoryTracker t, boolean attack, boolean down) {
        if (attack) {
            t.attackHeld = down;
        } else {
            t.useHeld = down;
        }
        if (down) {
            interrupt(t, attack ? "attackKey" : "useKey");
        }
    }

    /** Arm swing reported by the player. */
    static void onSwing(InventoryTracker t) {
        // Same next-tick stamp as movement: a swing at tick 10 keeps settled() false until tick
        // 18.
        t.lastSwingTick = t.tick + 1;
        interrupt(t, "swing");
    }

    /**
     * Drops whatever was waiting in the transient window and closes it, showing a
     * hint when requests were dropped and a hint was requested.
     */
    static void interrupt(InventoryTracker t, String reason) {
        if (!t.transientInventory) {
            return;
        }
        boolean dropping = t.hasWaitingRequests();
        if (dropping) {
            DebugStats.inc("inventory.transientDropped");
            DebugStats.note("inventory.transientDropReason", reason);
        }
        // Decided before discarding, because discarding empties the queue that "dropping" was read
        // from.
        boolean hint = t.transientHint && dropping;
        t.discardWaitingRequests();
        Containers.closeTransientInventory(t);
        if (hint) {
            hint(t);
        }
    }

    /**
     * The transient step, run at the end of every tick: send waiting requests once
     * {@link #settled(InventoryTracker)} and the pacing deadline allow it, drop them
     * after {@link #MAX_WAIT_TICKS}, and close a drained window once its close
     * dwell has passed.
     */
    static void onTickEnd(InventoryTracker t) {
        // Nothing is sent or closed until the server has acknowledged the window.
        if (!t.transientInventory || !t.inventoryAcked) {
            return;
        }
        if (t.hasWaitingRequests()) {
            if (settled(t) && t.tick >= t.transientReadyTick) {
                t.sendWaitingRequests();
                DebugStats.inc("inventory.transientMoves");
                // For example, a send at tick 50 allows the next send at ticks 54 to 56. The close
                // tick is 53 to 55, but it only applies once the queue is empty.
                t.transientReadyTick = t.tick + REQUEST_GAP_TICKS + jitter(t, REQUEST_GAP_JITTER);
                t.transientCloseTick = t.tick + CLOSE_DWELL_TICKS + jitter(t, CLOSE_DWELL_JITTER);
            } else if (t.tick - t.inventoryOpenTick > MAX_WAIT_TICKS) {
                interrupt(t, "timeout");
            }
            return;
        }
        if (t.tick >= t.transientCloseTick) {
            Containers.closeTransientInventory(t);
        }
    }

    /** A random extra of 0 to {@code max} ticks, drawn from the transient jitter stream. */
    private static long jitter(InventoryTracker t, int max) {
        // nextInt(max + 1) draws from 0..max inclusive, so a max of 3 adds 0 to 3 ticks.
        return max <= 0 ? 0 : t.transientJitter.nextInt(max + 1);
    }

    private static void hint(InventoryTracker t) {
        // A hint at tick 100 blocks the next one until tick 140.
        if (t.tick - t.lastHintTick < HINT_INTERVAL) {
            return;
        }
        t.lastHintTick = t.tick;
        // The flag sends the message as an overlay rather than a chat line.
        t.session.sendJava(new ClientboundSystemChatPacket(Component.translatableWithFallback(
                "talrorix.inventory.offhand_stand_still",
                "Stand still and keep your aim steady to swap hands: Bedrock moves items only through the inventory"), true));
    }
}
