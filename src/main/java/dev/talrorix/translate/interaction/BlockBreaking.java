package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.movement.AuthInputState;
import dev.talrorix.translate.world.BlockTranslator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.LevelEvent;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.ItemUseTransaction;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;

/**
 * Translates Java block-breaking actions into Bedrock block actions and transactions for one session.
 */
public final class BlockBreaking {

    /**
     * Face sent with every abort action.
     */
    static final int ABORT_FACE = 0;
    /** Ticks between swings while a frame break is paced. */
    static final int FRAME_SWING_INTERVAL = 4;
    /** Ticks a break start waits for the server's crack event. */
    static final int HINT_WINDOW_TICKS = 40;

    /** {@code null} when idle. */
    Vector3i breakPos;
    /** Face of the block being broken; reused for follow-up actions. */
    int breakFace;
    /** {@code null} when the start came without a decoded context. */
    BlockState breakState;
    /** Abort sent at the end of the tick, or before the next start. */
    Vector3i pendingAbort;
    /** Abort held until the attack key is released. */
    Vector3i awaitingReleaseAbort;
    /** Java attack key state. */
    boolean attackDown;

    /** Frame break in progress, paced over several ticks. */
    private FrameBreak frameBreak;
    /**
     * Break start waiting for the server's crack event, which is answered with a break hint.
     * Two starts within {@link #HINT_WINDOW_TICKS} cannot be told apart, so hints go quiet instead.
     */
    private Vector3i answerPos;
    /**
     * Sequence of the waiting start, echoed back in the hint.
     */
    private int answerSequence;
    private long answerSince;
    /**
     * MIN_VALUE means hints have never been silenced.
     */
    private long answersQuietUntil = Long.MIN_VALUE;

    /**
     * start is the tick the frame break began; ticks is the count needed to finish, at least 1.
     */
    private record FrameBreak(Vector3i pos, int face, int entityId, long start,
                              int ticks) {
    }

    /** True while this session is breaking the block at {@code pos}. */
    public boolean isBreaking(BlockPos pos) {
        // Compared field by field because the stored position is a Bedrock vector and the argument
        // is a Java position.
        return breakPos != null
                && breakPos.getX() == pos.getX()
                && breakPos.getY() == pos.getY()
                && breakPos.getZ() == pos.getZ();
    }

    /** True while the crack on {@code pos} belongs to this session's break. */
    public boolean ownsCrack(BlockPos pos, long tick) {
        return isBreaking(pos) || awaitsAnswer(pos, tick);
    }

    private boolean awaitsAnswer(BlockPos pos, long tick) {
        // The window is inclusive: a crack exactly HINT_WINDOW_TICKS after the start still counts.
        return answerPos != null
                && tick - answerSince <= HINT_WINDOW_TICKS
                && answerPos.getX() == pos.getX()
                && answerPos.getY() == pos.getY()
                && answerPos.getZ() == pos.getZ();
    }

    @SuppressWarnings("checkstyle:Indentation")
    public boolean onAction(TalrorixSession session, InteractionState st,
                            ServerboundPlayerActionPacket packet) {
        // Returns false for every other action so it stays unhandled here.
        switch (packet.getAction()) {
            case START_DESTROY_BLOCK -> start(session, st, packet);
            case ABORT_DESTROY_BLOCK -> abort(packet);
            case STOP_DESTROY_BLOCK -> stop(session, st, packet);
            case CHANGE_DESTROY_DIRECTION -> changeDirection(session, st, packet);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void start(TalrorixSession session, InteractionState st,
                       ServerboundPlayerActionPacket packet) {
        // The context is taken before the refusal check, so a refused start still consumes it and
        // it cannot attach to a later packet.
        InteractionPayloads.BreakContext ctx = takeContext(st, packet.getPos());
        Vector3i pos = vec(packet.getPos());
        int face = packet.getDirection().get3DDataValue();
        AuthInputState auth = session.state(AuthInputState.class);
        if (!st.canMine()) {
            // Refused starts are reverted by sequence so the client undoes its prediction.
            st.acks.revert(session, packet.getSequence());
            breakPos = null;
            DebugStats.inc("interaction.breakRefused");
            return;
        }
        long rid = st.localRuntimeId(session);
        // The context's game mode is preferred over the tracked one.
        boolean creative = ctx != null ? ctx.player().creative() : st.creative();
        boolean instant = creative || ctx != null && ctx.instant();
        boolean continuation = ctx != null && ctx.continuation();
        // A server-authoritative continuation replaces the previous break instead of aborting it.
        if (continuation && st.serverAuthBreaking) {
            if (pendingAbort != null) {
                DebugStats.inc("interaction.breakRetarget");
            }
            pendingAbort = null;
            awaitingReleaseAbort = null;
        } else {
            flushAborts(auth);
        }
        if (!continuation) {
            TickSends.send(session, Transactions.swing(rid,
                    AnimatePacket.SwingSource.MINE));
        }
        if (!st.serverAuthBreaking) {
            legacyStart(session, st, ctx, pos, face, instant, creative, auth, rid);
        } else if (creative) {
            // The creative destroy transaction also needs the tracked game mode to be creative,
            // even when the context says creative.
            if (st.creative()) {
                TickSends.send(session, Transactions.action(rid,
                        PlayerActionType.DIMENSION_CHANGE_REQUEST_OR_CREATIVE_DESTROY_BLOCK,
                        pos, Vector3i.ZERO, face));
            }
            add(auth, PlayerActionType.START_BREAK, pos, face);
            add(auth, PlayerActionType.BLOCK_PREDICT_DESTROY, pos, face);
            breakPos = null;
            DebugStats.inc("interaction.creativeBreak");
        } else if (instant) {
            add(auth, continuation
                    ? PlayerActionType.BLOCK_CONTINUE_DESTROY
                    : PlayerActionType.START_BREAK, pos, face);
            add(auth, PlayerActionType.BLOCK_PREDICT_DESTROY, pos, face);
            // The break finished at once. Its abort waits for the attack key to be released.
            awaitingReleaseAbort = pos;
            breakPos = null;
            DebugStats.inc("interaction.instantBreak");
        } else {
            add(auth, continuation
                    ? PlayerActionType.BLOCK_CONTINUE_DESTROY
                    : PlayerActionType.START_BREAK, pos, face);
            breakPos = pos;
            breakFace = face;
            breakState = ctx == null ? null : ctx.state();
            awaitAnswer(st, pos, ctx);
            DebugStats.inc("interaction.breakStart");
        }
        if (instant) {
            // Instant breaks are predicted broken in both breaking modes.
            st.predictions.markBroken(packetPos(packet.getPos()), st.tick);
        }
        st.acks.accept(session, packet.getSequence(), ctx == null ? null : ctx.predicted(),
                st.tick);
    }

    @SuppressWarnings("checkstyle:Indentation")
    private void legacyStart(TalrorixSession session, InteractionState st,
                             InteractionPayloads.BreakContext ctx, Vector3i pos,
                             int face, boolean instant, boolean creative, AuthInputState auth,
                             long rid) {
        if (creative && st.creative()) {
            TickSends.send(session, Transactions.action(rid,
                    PlayerActionType.DIMENSION_CHANGE_REQUEST_OR_CREATIVE_DESTROY_BLOCK, pos,
                    Vector3i.ZERO, face));
        }
        add(auth, PlayerActionType.START_BREAK, pos, face);
        // Order here: start, then the breaking transaction, then stop.
        if (instant) {
            // One item-use transaction breaks the block at once.
            sendLegacyBreak(session, st, ctx, pos, face,
                    ctx == null ? null : ctx.state());
            add(auth, PlayerActionType.STOP_BREAK, Vector3i.ZERO, 0);
            breakPos = null;
        } else {
            breakPos = pos;
            breakFace = face;
            breakState = ctx == null ? null : ctx.state();
            awaitAnswer(st, pos, ctx);
        }
    }

    /**
     * Arm the hint window for {@code pos}, or go quiet when another start is still waiting.
     */
    private void awaitAnswer(InteractionState st, Vector3i pos,
                             InteractionPayloads.BreakContext ctx) {
        // A second start inside the window makes the crack ambiguous. Neither start is answered,
        // and hints stay off for a full window.
        if (answerPos != null && st.tick - answerSince <= HINT_WINDOW_TICKS) {
            answerPos = null;
            answersQuietUntil = st.tick + HINT_WINDOW_TICKS;
            DebugStats.inc("interaction.breakHintAmbiguous");
        } else if (ctx != null && st.tick >= answersQuietUntil) {
                answerPos = pos;
                answerSequence = ctx.sequence();
                answerSince = st.tick;
        } else {
            answerPos = null;
        }
    }

    private void abort(ServerboundPlayerActionPacket packet) {
        Vector3i pos = vec(packet.getPos());
        // Only the newest abort is kept.
        if (pendingAbort != null && !pendingAbort.equals(pos)) {
            DebugStats.inc("interaction.doubleAbort");
        }
        pendingAbort = pos;
        // An abort ends the running break at once. The action itself goes out at tick end or
        // before the next start.
        breakPos = null;
    }

    @SuppressWarnings("checkstyle:Indentation")
    private void stop(TalrorixSession session, InteractionState st,
                      ServerboundPlayerActionPacket packet) {
        InteractionPayloads.BreakContext ctx = takeContext(st, packet.getPos());
        Vector3i pos = vec(packet.getPos());
        int face = packet.getDirection().get3DDataValue();
        AuthInputState auth = session.state(AuthInputState.class);
        if (!st.canMine()) {
            st.acks.revert(session, packet.getSequence());
            breakPos = null;
            return;
        }
        if (st.serverAuthBreaking) {
            add(auth, PlayerActionType.BLOCK_CONTINUE_DESTROY, pos, face);
            add(auth, PlayerActionType.BLOCK_PREDICT_DESTROY, pos, face);
            // Held until release, as with instant breaks.
            awaitingReleaseAbort = pos;
        } else {
            // Uses the state recorded at start. A null state falls back to air there.
            sendLegacyBreak(session, st, ctx, pos, face, breakState);
            add(auth, PlayerActionType.STOP_BREAK, Vector3i.ZERO, 0);
            // Legacy finish order: transaction, stop, continue, then abort with face 0.
            add(auth, PlayerActionType.CONTINUE_BREAK, pos, face);
            add(auth, PlayerActionType.ABORT_BREAK, pos, ABORT_FACE);
        }
        breakPos = null;
        st.predictions.markBroken(packetPos(packet.getPos()), st.tick);
        st.acks.accept(session, packet.getSequence(), ctx == null ? null : ctx.predicted(),
                st.tick);
        DebugStats.inc("interaction.breakFinish");
    }

    private void changeDirection(TalrorixSession session, InteractionState st,
                                 ServerboundPlayerActionPacket packet) {
        int face = packet.getDirection().get3DDataValue();
        Vector3i pos = vec(packet.getPos());
        AuthInputState auth = session.state(AuthInputState.class);
        // No break is running here, so there is no context. The state stays unknown and no hint is
        // armed.
        if (breakPos == null) {
            if (!st.canMine()) {
                return;
            }
            // A direction change without a running break starts mining the block again.
            pendingAbort = null;
            awaitingReleaseAbort = null;
            add(auth, st.serverAuthBreaking
                            ? PlayerActionType.BLOCK_CONTINUE_DESTROY
                            : PlayerActionType.START_BREAK, pos, face);
            breakPos = pos;
            breakFace = face;
            breakState = null;
            awaitAnswer(st, pos, null);
            DebugStats.inc("interaction.silentReMine");
            return;
        }
        if (!breakPos.equals(pos) || face == breakFace) {
            // Only a face change on the block being broken matters.
            return;
        }
        breakFace = face;
        if (st.serverAuthBreaking) {
            add(auth, PlayerActionType.BLOCK_CONTINUE_DESTROY, pos, face);
        }
    }

    /** Sends a continue action for the running legacy break. */
    public void onPunch(TalrorixSession session, InteractionState st) {
        // Only legacy breaking needs repeated continue actions.
        if (!st.serverAuthBreaking && breakPos != null) {
            add(session.state(AuthInputState.class),
                    PlayerActionType.CONTINUE_BREAK, breakPos, breakFace);
        }
    }

    /** Attack-key edges; a release sends the abort held for it. */
    public void onAttackKey(TalrorixSession session, boolean down) {
        attackDown = down;
        if (!down && awaitingReleaseAbort != null) {
            add(session.state(AuthInputState.class),
                    PlayerActionType.ABORT_BREAK, awaitingReleaseAbort, ABORT_FACE);
            awaitingReleaseAbort = null;
        }
    }

    /**
     * Starts breaking a frame entity as a block. Creative breaks it at once; otherwise the break
     * is paced over {@link #frameTicks} ticks by {@link #onTickEnd}.
     */
    public void startFrameBreak(TalrorixSession session, InteractionState st,
                                InteractionPayloads.EntityContext ctx) {
        AuthInputState auth = session.state(AuthInputState.class);
        if (!st.canMine()) {
            return;
        }
        flushAborts(auth);
        Vector3i pos = vec(ctx.framePos());
        // Face 1 is used when the frame has no facing.
        int face = ctx.frameFacing() == null ? 1 : ctx.frameFacing().get3DDataValue();
        long rid = st.localRuntimeId(session);
        if (st.creative()) {
            TickSends.send(session, Transactions.action(rid,
                    PlayerActionType.DIMENSION_CHANGE_REQUEST_OR_CREATIVE_DESTROY_BLOCK, pos,
                    Vector3i.ZERO, face));
            add(auth, PlayerActionType.START_BREAK, pos, face);
            add(auth, PlayerActionType.BLOCK_PREDICT_DESTROY, pos, face);
            return;
        }
        add(auth, PlayerActionType.START_BREAK, pos, face);
        // At least one tick. A frame by hand takes 8 ticks on the ground and 38 while airborne,
        // since speed is divided by 5.
        int ticks = Math.max(1, frameTicks(ctx));
        frameBreak = new FrameBreak(pos, face, ctx.entityId(), st.tick, ticks);
        attackDown = true; // the click that started the break is down
        DebugStats.inc("interaction.frameBreak");
    }

    /**
     * Ticks to break a frame: hardness 0.25 by hand, slowed while the player is off the ground.
     */
    private static int frameTicks(InteractionPayloads.EntityContext ctx) {
        InteractionPayloads.PlayerSnapshot p = ctx.player();
        BedrockBreakTime.Inputs in = new BedrockBreakTime.Inputs(
                0.25, 1.0, true, 0, 0, 0, 0,
                false, false, p != null && !p.onGround(), false);
        return BedrockBreakTime.ticks(in);
    }

    /**
     * Sends the pending abort and advances the frame break: aborted when the key is released or
     * the frame is no longer hovered, finished once its ticks have passed, swinging in between.
     */
    public void onTickEnd(TalrorixSession session, InteractionState st) {
        AuthInputState auth = session.state(AuthInputState.class);
        // A pending abort is always sent by the end of the tick it was queued in.
        if (pendingAbort != null) {
            add(auth, PlayerActionType.ABORT_BREAK, pendingAbort, ABORT_FACE);
            pendingAbort = null;
        }
        FrameBreak frame = frameBreak;
        if (frame != null) {
            // The break survives only while the key is held and the hovered entity is still this
            // frame.
            boolean stillOn = attackDown && st.entities.hoverJavaId() == frame.entityId();
            long elapsed = st.tick - frame.start();
            if (!stillOn) {
                add(auth, PlayerActionType.ABORT_BREAK, frame.pos(), ABORT_FACE);
                frameBreak = null;
            } else if (elapsed >= frame.ticks()) {
                add(auth, PlayerActionType.BLOCK_CONTINUE_DESTROY, frame.pos(), frame.face());
                add(auth, PlayerActionType.BLOCK_PREDICT_DESTROY, frame.pos(), frame.face());
                awaitingReleaseAbort = frame.pos();
                frameBreak = null;
            } else if (elapsed % FRAME_SWING_INTERVAL == 0) {
                TickSends.send(session,
                        Transactions.swing(st.localRuntimeId(session), AnimatePacket.SwingSource.MINE));
            }
        }
    }

    /**
     * A crack event from the server: a start answering this session's waiting break is sent to
     * the Java client as a break hint.
     */
    public void onServerCrack(TalrorixSession session, InteractionState st, LevelEvent event,
                              BlockPos pos, int data) {
        // Only starts with a positive rate are answered.
        if (event == LevelEvent.BLOCK_START_BREAK
                && data > 0
                && awaitsAnswer(pos, st.tick)) {
            // Each waiting start is answered at most once.
            answerPos = null;
            session.sendJava(new ClientboundCustomPayloadPacket(new InteractionPayloads.BreakHint(
                    pos.immutable(), answerSequence, data)));
            DebugStats.inc("interaction.breakHint");
        }
    }

    /** Clears all breaking state. */
    public void reset() {
        breakPos = null;
        breakState = null;
        pendingAbort = null;
        awaitingReleaseAbort = null;
        frameBreak = null;
        answerPos = null;
        // Restored so a fresh session can arm hints at once.
        answersQuietUntil = Long.MIN_VALUE;
    }

    /**
     * The pending abort goes out before the held one.
     */
    private void flushAborts(AuthInputState auth) {
        if (pendingAbort != null) {
            add(auth, PlayerActionType.ABORT_BREAK, pendingAbort, ABORT_FACE);
            pendingAbort = null;
        }
        if (awaitingReleaseAbort != null) {
            add(auth, PlayerActionType.ABORT_BREAK, awaitingReleaseAbort, ABORT_FACE);
            awaitingReleaseAbort = null;
        }
    }

    /**
     * Sends the item-use transaction that breaks the block in legacy breaking.
     */
    private static void sendLegacyBreak(TalrorixSession session, InteractionState st,
                                        InteractionPayloads.BreakContext ctx,
                                        Vector3i pos, int face, BlockState broken) {
        InteractionPayloads.PlayerSnapshot player = ctx == null ? null : ctx.player();
        BlockState state = broken == null ? Blocks.AIR.defaultBlockState() : broken;
        Vector3f position = st.position(player);
        // The block known at the position wins over the translated broken state.
        BlockPos blockPos = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        // The block known at the position wins; the given or air state is only used for unknown
        // positions.
        int runtimeId = BlockTranslator.isKnown(session, blockPos)
                ? BlockTranslator.bedrockAt(session, blockPos)
                : BlockTranslator.toBedrock(session, state);
        TickSends.send(session, Transactions.itemUse(
                Transactions.USE_BREAK_BLOCK, ItemUseTransaction.TriggerType.PLAYER_INPUT, pos, face,
                st.slot(player), st.held(session, player), position, Vector3f.ZERO,
                Transactions.block(session, runtimeId), true,
                player != null && player.cooldown(), null));
        DebugStats.inc("interaction.legacyBreak");
    }

    /**
     * Takes the pending break context; it is dropped when it belongs to another position.
     */
    private static InteractionPayloads.BreakContext takeContext(InteractionState st, BlockPos pos) {
        InteractionPayloads.BreakContext ctx = st.pendingBreak;
        st.pendingBreak = null;
        // A context for another position is still consumed, so it cannot match a later packet.
        if (ctx != null && !ctx.pos().equals(pos)) {
            DebugStats.inc("interaction.contextMismatch");
            return null;
        }
        if (ctx != null) {
            st.remember(ctx.player());
        }
        return ctx;
    }

    static void add(AuthInputState auth, PlayerActionType type, Vector3i pos, int face) {
        auth.addBlockAction(Transactions.blockAction(type, pos, face));
        // The flag is set with every action so the batch is processed.
        auth.addFlag(PlayerAuthInputData.PERFORM_BLOCK_ACTIONS);
    }

    static Vector3i vec(BlockPos pos) {
        return Vector3i.from(pos.getX(), pos.getY(), pos.getZ());
    }

    static long packetPos(BlockPos pos) {
        return pos.asLong();
    }
}
