/*
 * Turns Java entity actions (attack, interact, missed swing, stab, hover, dismount) into Bedrock
 * swing, transaction and InteractPacket sends queued through TickSends. Attack and interact first
 * take the one-shot pending EntityContext from InteractionState, which supplies the player
 * snapshot, hit point, item-frame position and owner id. Target runtime ids come from
 * EntityTracker, with a fallback to the context's owner id. Swings are limited to one per
 * InteractionState tick through swingTick. Hover and interact-source state persist on this
 * instance until reset.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.movement.AuthInputState;
import dev.talrorix.translate.movement.MovementSession;

import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.ItemUseTransaction;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;

/** Java entity interactions (attack/interact/dismount/hover) -> Bedrock. */
public final class EntityActions {
    /**
     * Single bit (1 << 8) tested against MovementSession.inputLocks() in dismount.
     */
    static final int INPUT_LOCK_DISMOUNT = 256;

    /**
     * Java id from the latest hover call, stored even when negative or untracked; -1 until the
     * first hover and after reset.
     */
    private int hoverJavaId = -1;
    /**
     * Runtime id from the last mouseover sent, where 0 means no highlight; hover compares against
     * it so an unchanged target sends nothing.
     */
    private long hoverRuntimeId;
    /**
     * Set by interact and frame clicks, then read and cleared exactly once by takeInteractSource.
     */
    private AnimatePacket.SwingSource lastInteractSource;
    /** Tick of the last emitted swing; further swings in the same tick are dropped. */
    private long swingTick = Long.MIN_VALUE;

    public int hoverJavaId() {
        return hoverJavaId;
    }

    /**
     * The context is taken before the spectator check, so a spectator's attack still consumes and
     * clears the pending context.
     */
    public void attack(TalrorixSession session, InteractionState st, ServerboundAttackPacket packet) {
        InteractionPayloads.EntityContext ctx = takeContext(st, packet.entityId());
        if (st.spectator()) return;
        // The item-frame path returns before firstSwingThisTick, so frame swings are not limited
        // per tick and do not use up that tick's swing.
        if (ctx != null && ctx.framePos() != null) {
            // Item frame: swing, then start breaking the frame.
            TickSends.send(session, Transactions.swing(
                st.localRuntimeId(session), AnimatePacket.SwingSource.ATTACK));
            st.breaking.startFrameBreak(session, st, ctx);
            return;
        }
        // The tick's swing is claimed here, so a later whiff in this call still sends its swing
        // but missed() in the same tick will not.
        if (!firstSwingThisTick(st)) return;
        long rid = targetRuntimeId(session, packet.entityId(), ctx);
        long self = st.localRuntimeId(session);
        // A negative id means the entity is not tracked; the local player's own id is treated the
        // same way, and both become a missed swing.
        if (rid < 0 || rid == self) {
            DebugStats.inc("interaction.attackUnknownTarget");
            whiff(session, st);
            return;
        }
        InteractionPayloads.PlayerSnapshot player = ctx == null ? null : ctx.player();
        // Without a context there is no modeled hit, so the reach check below is skipped and
        // point() falls back to zero.
        TargetModel.Hit hit = ctx == null ? null : TargetModel.attack(
            session, targetJavaId(session, packet.entityId(), ctx), player, javaHit(ctx));
        // Out of reach outside creative: send a missed swing instead of the attack.
        if (hit != null && !st.creative() && hit.distance() > TargetModel.REACH) {
            DebugStats.inc("interaction.attackOutOfReach");
            whiff(session, st);
            return;
        }
        ItemData held = st.held(session, player);
        // The swing is queued before the attack transaction so both go out in that order.
        TickSends.send(session, Transactions.swing(self,
            AnimatePacket.SwingSource.ATTACK));
        TickSends.send(session, Transactions.onEntity(
            Transactions.ENTITY_ATTACK, rid, st.slot(player), held,
            st.position(player), point(ctx, hit)));
        DebugStats.inc("interaction.attack");
    }

    public void interact(TalrorixSession session, InteractionState st, ServerboundInteractPacket packet) {
        // The context is consumed even when the packet is then dropped for the off hand or
        // spectator mode.
        InteractionPayloads.EntityContext ctx = takeContext(st, packet.entityId());
        // Only main-hand interactions are forwarded; spectators send none.
        if (packet.hand() != InteractionHand.MAIN_HAND || st.spectator()) {
            DebugStats.inc("interaction.offhandDropped");
            return;
        }
        InteractionPayloads.PlayerSnapshot player = ctx == null ? null : ctx.player();
        // Frame clicks skip the runtime-id lookup entirely.
        if (ctx != null && ctx.framePos() != null) {
            // Item frames are clicked through the use handler.
            st.use.clickFrame(session, st, ctx);
            lastInteractSource = AnimatePacket.SwingSource.INTERACT;
            return;
        }
        long rid = targetRuntimeId(session, packet.entityId(), ctx);
        long self = st.localRuntimeId(session);
        if (rid < 0 || rid == self) {
            DebugStats.inc("interaction.interactUnknownTarget");
            return;
        }
        // Reuses the attack hit model only for the contact point; interact has no reach check.
        TargetModel.Hit hit = ctx == null ? null : TargetModel.attack(
            session, targetJavaId(session, packet.entityId(), ctx), player, javaHit(ctx));
        TickSends.send(session, Transactions.onEntity(
            Transactions.ENTITY_INTERACT, rid, st.slot(player), st.held(session, player),
            st.position(player), point(ctx, hit)));
        lastInteractSource = AnimatePacket.SwingSource.INTERACT;
        st.use.noteEntityInteract();
        DebugStats.inc("interaction.interact");
    }

    /** A missed attack is sent as a swing, at most once per tick. */
    public void missed(TalrorixSession session, InteractionState st) {
        // whiff itself does not check the tick, so each caller must claim the tick first.
        if (firstSwingThisTick(st)) whiff(session, st);
    }

    /** Swings the arm and flags the next auth input as a missed swing. */
    private static void whiff(TalrorixSession session, InteractionState st) {
        TickSends.send(session, Transactions.swing(
            st.localRuntimeId(session), AnimatePacket.SwingSource.ATTACK));
        session.state(AuthInputState.class).addFlag(PlayerAuthInputData.MISSED_SWING);
        DebugStats.inc("interaction.missedSwing");
    }

    /** Swing plus an in-air item-use transaction, at most once per tick. */
    public void stab(TalrorixSession session, InteractionState st, InteractionPayloads.PlayerSnapshot player) {
        if (!firstSwingThisTick(st)) return;
        TickSends.send(session, Transactions.swing(st.localRuntimeId(session),
            AnimatePacket.SwingSource.ATTACK));
        TickSends.send(session, Transactions.itemUseInAir(
            Transactions.USE_AS_ATTACK, ItemUseTransaction.TriggerType.PLAYER_INPUT, st.slot(player),
            st.held(session, player), st.position(player), true,
            player != null && player.cooldown()));
        DebugStats.inc("interaction.stab");
    }

    /** Sends a mouseover interaction whenever the hovered entity changes. */
    public void hover(TalrorixSession session, InteractionState st, InteractionPayloads.Hover h) {
        hoverJavaId = h.entityId();
        // Negative, unknown or own ids clear the highlight.
        long rid = h.entityId() < 0 ? 0 : session.state(
            EntityTracker.class).runtimeId(h.entityId());
        if (rid < 0 || rid == st.localRuntimeId(session)) rid = 0;
        if (rid == hoverRuntimeId) return;
        hoverRuntimeId = rid;
        var p = new InteractPacket();
        p.setAction(InteractPacket.Action.MOUSEOVER);
        p.setRuntimeEntityId(rid);
        // The mouse position is set only for a real target, using the modeled hover point when
        // TargetModel.hover returns one and the raw Java point otherwise.
        if (rid != 0) {
            Vec3 javaPoint = new Vec3(h.x(), h.y(), h.z());
            TargetModel.Hit hit = TargetModel.hover(
                session, h.entityId(), h.player(), javaPoint);
            p.setMousePosition(vector(hit == null ? javaPoint : hit.point()));
        }
        TickSends.send(session, p);
        DebugStats.inc("interaction.hover");
    }

    /** Sends a leave-vehicle interaction unless dismounting is input-locked. */
    public void dismount(TalrorixSession session, InteractionState st, InteractionPayloads.Dismount d) {
        // The player snapshot is remembered before the lock check, so it is kept even when the
        // dismount is dropped.
        st.remember(d.player());
        // For example, inputLocks 0x104 & 256 is nonzero, so the dismount is suppressed.
        if ((session.state(MovementSession.class).inputLocks()
            & INPUT_LOCK_DISMOUNT) != 0) {
            DebugStats.inc("interaction.dismountLocked");
            return;
        }
        long rid = session.state(EntityTracker.class).runtimeId(d.vehicleId());
        if (rid < 0) {
            DebugStats.inc("interaction.dismountUnknownVehicle");
            return;
        }
        var p = new InteractPacket();
        p.setAction(InteractPacket.Action.LEAVE_VEHICLE);
        p.setRuntimeEntityId(rid);
        p.setMousePosition(st.position(d.player()));
        TickSends.send(session, p);
        DebugStats.inc("interaction.dismount");
    }

    AnimatePacket.SwingSource takeInteractSource() {
        AnimatePacket.SwingSource s = lastInteractSource;
        lastInteractSource = null;
        return s;
    }

    /**
     * Zeroing hoverRuntimeId means the next hover over a real entity always sends, and
     * Long.MIN_VALUE lets the next swing through whatever the tick.
     */
    public void reset() {
        hoverJavaId = -1;
        hoverRuntimeId = 0;
        lastInteractSource = null;
        swingTick = Long.MIN_VALUE;
    }

    /**
     * With st.tick at 10, the first call returns true and a second call returns false; at tick 11
     * the first call returns true again.
     */
    private boolean firstSwingThisTick(InteractionState st) {
        if (swingTick == st.tick) {
            DebugStats.inc("interaction.extraSwingDropped");
            return false;
        }
        swingTick = st.tick;
        return true;
    }

    private static long targetRuntimeId(TalrorixSession session, int javaId,
                                        InteractionPayloads.EntityContext ctx) {
        EntityTracker tracker = session.state(EntityTracker.class);
        long rid = tracker.runtimeId(javaId);
        // Falls back to the owner's runtime id only when the entity itself is untracked and the
        // context carries an owner id of at least 0.
        if (rid < 0 && ctx != null && ctx.ownerId() >= 0) rid = tracker.runtimeId(ctx.ownerId());
        return rid;
    }

    private static int targetJavaId(TalrorixSession session, int javaId,
                                    InteractionPayloads.EntityContext ctx) {
        // Matches targetRuntimeId's choice of id: the entity's own id if it is tracked or there is
        // no owner, otherwise the owner's. ctx must be non-null, which both callers ensure.
        return session.state(EntityTracker.class).runtimeId(javaId) >= 0
            || ctx.ownerId() < 0 ? javaId : ctx.ownerId();
    }

    /**
     * Requires a non-null context; callers only reach it after checking ctx.
     */
    private static Vec3 javaHit(InteractionPayloads.EntityContext ctx) {
        return new Vec3(ctx.hitX(), ctx.hitY(), ctx.hitZ());
    }

    /**
     * Order of preference: the modeled hit point, then the context's raw hit coordinates, then the
     * zero vector when neither exists.
     */
    private static Vector3f point(InteractionPayloads.EntityContext ctx, TargetModel.Hit hit) {
        if (hit != null) return vector(hit.point());
        if (ctx == null) return Vector3f.ZERO;
        return Vector3f.from((float) ctx.hitX(), (float) ctx.hitY(),
            (float) ctx.hitZ());
    }

    private static Vector3f vector(Vec3 point) {
        // Each double coordinate is narrowed to float for the Bedrock vector.
        return Vector3f.from((float) point.x, (float) point.y, (float) point.z);
    }

    /**
     * The pending context is cleared whether or not it matches, so a context prepared for a
     * different entity id is discarded and never reused.
     */
    private static InteractionPayloads.EntityContext takeContext(InteractionState st, int entityId) {
        InteractionPayloads.EntityContext ctx = st.pendingEntity;
        st.pendingEntity = null;
        if (ctx != null && ctx.entityId() != entityId) {
            DebugStats.inc("interaction.contextMismatch");
            return null;
        }
        if (ctx != null) st.remember(ctx.player());
        return ctx;
    }

    /**
     * Copies the frame's block position into a Bedrock integer vector; framePos must be non-null.
     */
    static Vector3i frameVec(InteractionPayloads.EntityContext ctx) {
        return Vector3i.from(ctx.framePos().getX(), ctx.framePos().getY(), ctx.framePos().getZ());
    }
}
