package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.inventory.Inventories;
import dev.talrorix.translate.item.ItemTranslator;
import dev.talrorix.translate.movement.AuthInputState;
import dev.talrorix.translate.world.BlockTranslator;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.ItemUseTransaction;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket.SwingSource;

/**
 * Item use: right-click in air, on blocks and on item frames; held-use
 * tracking; release and completion; riptide spin; swings. Java events arrive
 * as contexts (see {@link InteractionPayloads}).
 */
public final class ItemUse {

    /** Java entity event sent when an item use completes. */
    static final byte USE_ITEM_COMPLETE = 9;
    /** Ticks after a completed consume in which a new use continues it. */
    static final int RESTART_WINDOW = 3;
    /** Extra ticks past the estimated duration before force-completing. */
    static final int COMPLETION_MARGIN = 2;
    /** "Use until you let go" duration. */
    static final int OPEN_ENDED_USE = 72_000;

    /** The block currently latched as the use_item_on target, if any. */
    private Vector3i useOnPos;
    /** A fluid-raycast context awaiting its paired in-air packet (same tick). */
    private InteractionPayloads.UseContext pendingFluid;

    /**
     * active is the use in progress. finished is a completed consumable kept for the restart
     * window, and finishedTick is when it completed.
     */
    private Active active;
    private Active finished;
    private long finishedTick;

    /**
     * lastSource is the swing source of the most recent use, consumed by the next onSwing.
     */
    private SwingSource lastSource;
    private boolean spinning;

    public boolean isUsing() {
        return active != null;
    }

    // region forward path

    /**
     * Block right-click. A fluid-raycast use that did not consume is deferred
     * until its paired in-air packet.
     */
    public void useOn(TalrorixSession session, InteractionState st, ServerboundUseItemOnPacket packet) {
        // The pending context is taken before the hand check, so a dropped off-hand or spectator
        // packet still uses it up.
        InteractionPayloads.UseContext ctx = takeContext(st, packet.sequence(), InteractionPayloads.UseKind.ON_BLOCK);
        if (packet.hand() != InteractionHand.MAIN_HAND || st.spectator()) {
            st.acks.revert(session, packet.sequence());
            DebugStats.inc("interaction.offhandDropped");
            return;
        }
        // A fluid-raycast use that did not consume is kept in pendingFluid. useInAir pairs it only
        // if the in-air packet comes before this tick's end.
        if (ctx != null && ctx.itemClass() == InteractionPayloads.ItemClass.FLUID_RAYCAST && !ctx.consumed()) {
            // Defer until the paired in-air packet arrives.
            pendingFluid = ctx;
            // The sequence is acknowledged now, although the click itself is forwarded later with
            // the in-air packet.
            st.acks.accept(session, packet.sequence(), ctx.predicted(), st.tick);
            return;
        }
        BlockHitResult hit = packet.hitResult();
        BlockState clicked = ctx == null ? null : ctx.clickedState();
        clickBlock(session, st, ctx == null ? null : ctx.player(), hit, clicked, ctx,
                ctx == null || ctx.playerInput());
        lastSource = swingSourceForBlock(ctx);
        boolean placement = ctx != null && ctx.itemClass() == InteractionPayloads.ItemClass.BLOCK
                && ctx.origin() == InteractionPayloads.UseOrigin.ITEM_ON_BLOCK;
        // The block click has already been sent. Here only the Java sequence is reverted, and no
        // placement is recorded.
        if (placement && !st.canBuild()) {
            st.acks.revert(session, packet.sequence());
            return;
        }
        if (ctx != null && ctx.consumed()) {
            st.predictions.markPlaced(ctx.predicted(), st.tick);
        }
        if (placement && ctx.consumed()) {
            st.predictions.markBlockPlaced(ctx.predicted(), st.tick);
        }
        if (ctx != null && ctx.startedUsing() && ctx.itemClass().heldUse()) {
            session.state(AuthInputState.class).addFlag(PlayerAuthInputData.START_USING_ITEM);
            // The duration is at least 1. A reported zero still gives a consumable a forced
            // completion at elapsed 3.
            active = new Active(ctx.itemClass(), st.slot(ctx.player()),
                    st.held(session, ctx.player()), Math.max(1, ctx.useDuration()),
                    ctx.chargeDuration(), st.tick);
        }
        st.acks.accept(session, packet.sequence(), ctx == null ? null : ctx.predicted(), st.tick);
    }

    /** Right-click in air, or the paired fluid selection, or a bucket scoop. */
    public void useInAir(TalrorixSession session, InteractionState st, ServerboundUseItemPacket packet) {
        InteractionPayloads.UseContext ctx = takeContext(st, packet.sequence(), InteractionPayloads.UseKind.IN_AIR);
        if (packet.hand() != InteractionHand.MAIN_HAND || st.spectator()) {
            st.acks.revert(session, packet.sequence());
            DebugStats.inc("interaction.offhandDropped");
            return;
        }
        InteractionPayloads.PlayerSnapshot player = ctx == null ? null : ctx.player();
        InteractionPayloads.ItemClass itemClass = ctx == null
                ? InteractionPayloads.ItemClass.OTHER : ctx.itemClass();
        long[] predicted = ctx == null ? null : ctx.predicted();

        // FLUID_RAYCAST is only reached with a context, because a missing context maps to OTHER.
        if (itemClass == InteractionPayloads.ItemClass.FLUID_RAYCAST && ctx.fluidTarget() != null) {
            // Fluid target: click the raycast fluid block instead.
            InteractionPayloads.UseContext before = pendingFluid != null ? pendingFluid : ctx;
            pendingFluid = null;
            clickBlock(session, st, before.player(), ctx.fluidTarget(), ctx.fluidTargetState(),
                    ctx, ctx.playerInput());
            lastSource = SwingSource.USE_ITEM;
            if (ctx.consumed()) {
                st.predictions.markPlaced(predicted, st.tick);
            }
            st.acks.accept(session, packet.sequence(), predicted, st.tick);
            DebugStats.inc("interaction.fluidUse");
            return;
        }
        // Any other in-air use discards an unpaired fluid context.
        pendingFluid = null;
        if (itemClass == InteractionPayloads.ItemClass.SHIELD) {
            // Shields are only acknowledged.
            st.acks.accept(session, packet.sequence(), predicted, st.tick);
            return;
        }

        Active previous = finished;
        // The restart window is inclusive. A consumable finished at tick 100 can be continued by a
        // click on ticks 100 to 103; onTickEnd releases it only after tick 103.
        if (previous != null && st.tick - finishedTick <= RESTART_WINDOW
                && itemClass == InteractionPayloads.ItemClass.CONSUMABLE
                && previous.slot == st.slot(player)) {
            finished = null;
            if (ctx != null && ctx.startedUsing()) {
                // Instant re-use continues the finished use without sending anything.
                previous.start = finishedTick - 1;
                previous.held = st.held(session, player);
                previous.completed = false;
                previous.serverConfirmed = true;
                active = previous;
                DebugStats.inc("interaction.consumeContinued");
            } else {
                // A click in the window that does not start a new use releases the finished one.
                // Either way, no in-air transaction is sent for this click.
                sendRelease(session, st, previous.slot, previous.held, player);
            }
            st.acks.accept(session, packet.sequence(), predicted, st.tick);
            return;
        }

        ItemData held = st.held(session, player);
        // Without a context the use is reported as consumed.
        boolean consumed = ctx == null || ctx.consumed();
        TickSends.send(session, Transactions.itemUseInAir(Transactions.USE_CLICK_AIR, trigger(ctx), st.slot(player), held,
                st.position(player), consumed,
                player != null && player.cooldown()));
        DebugStats.inc("interaction.clickAir");
        if (ctx != null && ctx.startedUsing() && itemClass.heldUse()) {
            session.state(AuthInputState.class).addFlag(PlayerAuthInputData.START_USING_ITEM);
            active = new Active(itemClass, st.slot(player), held,
                    Math.max(1, ctx.useDuration()), ctx.chargeDuration(), st.tick);
        }
        if (itemClass == InteractionPayloads.ItemClass.WRITTEN_BOOK) {
            // Open the book screen on the Java client.
            session.sendJava(new ClientboundOpenBookPacket(InteractionHand.MAIN_HAND));
        }
        lastSource = itemClass == InteractionPayloads.ItemClass.PROJECTILE
                ? SwingSource.THROW_ITEM : SwingSource.USE_ITEM;
        st.acks.accept(session, packet.sequence(), predicted, st.tick);
    }

    /** The held item use was released. */
    public void release(TalrorixSession session, InteractionState st, InteractionPayloads.ReleaseContext ctx) {
        InteractionPayloads.PlayerSnapshot player = ctx == null ? null : ctx.player();
        Active current = active;
        // Any release ends the tracked use, including the early returns below.
        active = null;
        if (current != null) {
            // A charged crossbow or a completed consumable owes no release.
            if ((current.itemClass == InteractionPayloads.ItemClass.CROSSBOW && current.charged)
                    || (current.itemClass == InteractionPayloads.ItemClass.CONSUMABLE && current.completed)) {
                return;
            }
            if (current.itemClass == InteractionPayloads.ItemClass.CROSSBOW
                    && current.chargeTicks > 0
                    && st.tick - current.start >= current.chargeTicks) {
                chargeCrossbow(session, st, current);
                return;
            }
        }
        // Without a tracked use, the slot and item are taken from the current snapshot.
        ItemData held = current != null ? current.held : st.held(session, player);
        int slot = current != null ? current.slot : st.slot(player);
        sendRelease(session, st, slot, held, player);
    }

    /** Riptide (trident) spin start or stop; only changes are forwarded. */
    public void spin(TalrorixSession session, InteractionState st, boolean started) {
        // Repeated starts or stops are dropped, so each action is sent at most once per change.
        if (started == spinning) {
            return;
        }
        spinning = started;
        long rid = st.localRuntimeId(session);
        TickSends.send(session, Transactions.action(rid,
                started ? PlayerActionType.START_SPIN_ATTACK : PlayerActionType.STOP_SPIN_ATTACK,
                Vector3i.ZERO, Vector3i.ZERO, 0));
        // The auth input flags mirror the actions.
        session.state(AuthInputState.class).addFlag(started ? PlayerAuthInputData.START_SPIN_ATTACK
                : PlayerAuthInputData.STOP_SPIN_ATTACK);
        DebugStats.inc(started ? "interaction.riptide" : "interaction.riptideEnd");
    }

    /** Right mouse button edge. Releasing it ends a block use-on. */
    public void onUseKey(TalrorixSession session, InteractionState st, boolean down) {
        if (down) {
            return;
        }
        stopUseOn(session, st);
        // A consumable completed within the restart window is released on key-up rather than
        // waiting for the window to pass.
        if (finished != null) {
            // A finished use still awaiting its release ends with the key.
            sendRelease(session, st, finished.slot, finished.held, st.lastSnapshot);
            finished = null;
        }
    }

    /** Java arm swing: forwards one swing with the best known source. */
    public void onSwing(TalrorixSession session, InteractionState st) {
        // A source recorded by an entity interaction wins. lastSource is used for one swing only
        // and then cleared.
        SwingSource source = st.entities.takeInteractSource();
        if (source == null) {
            source = lastSource != null ? lastSource : SwingSource.USE_ITEM;
        }
        lastSource = null;
        TickSends.send(session, Transactions.swing(st.localRuntimeId(session), source));
    }

    /** Hotbar selection changed mid-use: the old item's release goes stale. */
    public void onSlotChange(int slot) {
        // Only a use on a different slot is dropped. Reselecting the same slot keeps it.
        if (active != null && active.slot != slot) {
            active = null;
        }
        if (finished != null && finished.slot != slot) {
            finished = null;
        }
    }

    /** An entity interaction happened: drop any pending fluid context. */
    public void noteEntityInteract() {
        pendingFluid = null;
    }

    // endregion

    // region tick driver

    /**
     * End of every tick: drops an unpaired fluid context, force-completes an
     * overdue consumable, charges a crossbow held past its charge time, ends an
     * overdue timed use, and releases a finished use past the restart window.
     */
    public void onTickEnd(TalrorixSession session, InteractionState st) {
        // A fluid context that was not consumed this tick had no paired in-air:
        // drop it now so it cannot pair with a different click on a later tick.
        pendingFluid = null;
        Active current = active;
        if (current != null) {
            long elapsed = st.tick - current.start;
            // The forced completion waits the estimated duration plus COMPLETION_MARGIN. A 32-tick
            // use started at tick 100 completes locally at the end of tick 134 unless
            // onServerCompleted came first.
            if (current.itemClass == InteractionPayloads.ItemClass.CONSUMABLE && !current.completed
                    && elapsed >= current.duration + COMPLETION_MARGIN) {
                // No server completion arrived in time: complete locally.
                complete(session, st, current);
            } else if (current.itemClass == InteractionPayloads.ItemClass.CROSSBOW
                    && !current.charged && current.chargeTicks > 0
                    && elapsed >= current.chargeTicks + COMPLETION_MARGIN) {
                // This fires only when the key is still held two ticks past the charge time. A
                // release between chargeTicks and that point is charged in release() instead.
                chargeCrossbow(session, st, current);
            } else if (timedUse(current.itemClass) && current.duration < OPEN_ENDED_USE
                    && elapsed > current.duration) {
                // A timed use past its duration ends locally.
                active = null;
                session.sendJava(entityEvent(entityIdOfLocalPlayer(), USE_ITEM_COMPLETE));
                DebugStats.inc("interaction.timedUseEnded");
            }
        }
        // A finished use not continued within the window is released here. Finished at tick 100,
        // it is released at the end of tick 104.
        if (finished != null && st.tick - finishedTick > RESTART_WINDOW) {
            sendRelease(session, st, finished.slot, finished.held, st.lastSnapshot);
            finished = null;
        }
    }

    /** Server-side completion of the active consumable: end the Java-side use. */
    public void onServerCompleted(TalrorixSession session, InteractionState st) {
        Active current = active;
        // The completed flag ensures one completion event, whether local forcing or the server
        // gets there first.
        if (current != null && current.itemClass == InteractionPayloads.ItemClass.CONSUMABLE
                && !current.completed) {
            current.completed = true;
            active = null;
            session.sendJava(entityEvent(entityIdOfLocalPlayer(), USE_ITEM_COMPLETE));
        }
    }

    /** The brush stopped being used Java-side: release the Bedrock use. */
    public void onBrushStopped(TalrorixSession session, InteractionState st) {
        Active current = active;
        if (current != null && current.itemClass == InteractionPayloads.ItemClass.BRUSH) {
            active = null;
            sendRelease(session, st, current.slot, current.held, st.lastSnapshot);
            DebugStats.inc("interaction.brushStopped");
        }
    }

    /** The brushing cycled to completion: end the Java-side use. */
    public void onBrushingCompleted(TalrorixSession session) {
        Active current = active;
        if (current != null && current.itemClass == InteractionPayloads.ItemClass.BRUSH) {
            active = null;
            session.sendJava(new ClientboundCustomPayloadPacket(new InteractionPayloads.StopUsing()));
            DebugStats.inc("interaction.brushCompleted");
        }
    }

    /**
     * The server's use state changed: confirms the active use, or ends it
     * Java-side when a confirmed, uncompleted use stops.
     */
    public void onServerUsing(TalrorixSession session, boolean using) {
        Active current = active;
        if (current == null) {
            return;
        }
        if (using) {
            current.serverConfirmed = true;
        } else if (current.serverConfirmed && !current.completed) {
            active = null;
            session.sendJava(new ClientboundCustomPayloadPacket(new InteractionPayloads.StopUsing()));
            DebugStats.inc("interaction.useStoppedByServer");
        }
    }

    // endregion

    // region item frames

    /** Item-frame use, forwarded as a block click at the frame's position. */
    public void clickFrame(TalrorixSession session, InteractionState st, InteractionPayloads.EntityContext ctx) {
        // A frame with no facing is treated as hit on its top face. The hit is marked inside, so
        // resultPos is the frame block itself.
        BlockPos pos = ctx.framePos();
        BlockHitResult hit = new BlockHitResult(new Vec3(ctx.hitX(), ctx.hitY(), ctx.hitZ()),
                ctx.frameFacing() == null ? Direction.UP : ctx.frameFacing(),
                pos, true);
        // Without a context, the click counts as consumed, predicts no item change and is always
        // player input.
        clickBlock(session, st, ctx.player(), hit, null, null, true);
        lastSource = SwingSource.INTERACT;
        DebugStats.inc("interaction.frameUse");
    }

    // endregion

    public void reset() {
        // finishedTick is left as is; it is only read while finished is non-null.
        useOnPos = null;
        pendingFluid = null;
        active = null;
        finished = null;
        lastSource = null;
        spinning = false;
    }

    private static boolean timedUse(InteractionPayloads.ItemClass itemClass) {
        return itemClass == InteractionPayloads.ItemClass.GOAT_HORN
                || itemClass == InteractionPayloads.ItemClass.SPYGLASS
                || itemClass == InteractionPayloads.ItemClass.BRUSH
                || itemClass == InteractionPayloads.ItemClass.BUNDLE;
    }

    // region use_item on blocks

    /**
     * Sends a use-item-on-block transaction (type 0) for the hit and predicts
     * the held item's change.
     */
    private void clickBlock(
            TalrorixSession session,
            InteractionState st,
            InteractionPayloads.PlayerSnapshot player,
            BlockHitResult hit,
            BlockState clickedState,
            InteractionPayloads.UseContext ctx,
            boolean playerInput
    ) {
        BlockPos pos = hit.getBlockPos();
        Vector3i bpos = BlockBreaking.vec(pos);
        // The face index is in the range 0 to 5.
        int face = hit.getDirection().get3DDataValue();
        startUseOn(session, st, bpos, resultPos(hit), face, playerInput);
        ItemData held = st.held(session, player);
        Vec3 loc = hit.getLocation();
        // The click point is relative to the block, clamped to 0..1. A hit at x = 10.5 on block 10
        // gives 0.5; a hit exactly on the far face gives 1.
        Vector3f click = Vector3f.from(clamp01(loc.x - pos.getX()), clamp01(loc.y - pos.getY()),
                clamp01(loc.z - pos.getZ()));
        // The tracked Bedrock block is preferred. Otherwise the clicked Java state is translated,
        // and 0 is used when neither is known.
        int runtimeId = BlockTranslator.isKnown(session, pos)
                ? BlockTranslator.bedrockAt(session, pos)
                : clickedState == null ? 0 : BlockTranslator.toBedrock(session, clickedState);
        boolean success = ctx == null || ctx.consumed();
        ItemData after = heldAfter(session, ctx, held);
        TickSends.send(session, Transactions.itemUse(Transactions.USE_CLICK_BLOCK, playerInput
                        ? ItemUseTransaction.TriggerType.PLAYER_INPUT
                        : ItemUseTransaction.TriggerType.SIMULATION_TICK,
                bpos, face, st.slot(player), held, st.position(player), click,
                Transactions.block(session, runtimeId), success,
                player != null && player.cooldown(), after));
        // The held change is predicted only when heldAfter reports a difference.
        if (after != null) {
            Inventories.predictHeldChange(session, st.slot(player), held, after);
        }
        DebugStats.inc("interaction.clickBlock");
    }

    /** Latches the use-on target; a new player click or a moved target restarts it. */
    private void startUseOn(TalrorixSession session, InteractionState st, Vector3i pos, Vector3i result, int face,
            boolean playerInput) {
        // Player input always starts a new use-on. Simulated ticks keep the latch unless the
        // target block moved.
        if (useOnPos != null && (playerInput || !useOnPos.equals(pos))) {
            stopUseOn(session, st);
        }
        if (useOnPos == null) {
            TickSends.send(session, Transactions.action(st.localRuntimeId(session),
                    PlayerActionType.START_ITEM_USE_ON, pos, result, face));
            useOnPos = pos;
        }
    }

    private void stopUseOn(TalrorixSession session, InteractionState st) {
        if (useOnPos == null) {
            return;
        }
        TickSends.send(session, Transactions.action(st.localRuntimeId(session),
                PlayerActionType.STOP_ITEM_USE_ON, useOnPos, Vector3i.ZERO, 0));
        useOnPos = null;
    }

    // endregion

    // region in-air use, release, completion

    /** Sends the crossbow charge transaction. */
    private static void chargeCrossbow(TalrorixSession session, InteractionState st, Active current) {
        TickSends.send(session, Transactions.itemUseInAir(Transactions.USE_CLICK_AIR, ItemUseTransaction.TriggerType.SIMULATION_TICK,
                current.slot, current.held, st.position(null), true, false));
        current.charged = true;
        DebugStats.inc("interaction.crossbowCharged");
    }

    /** Completes a consumable use and keeps it for a possible restart. */
    private void complete(TalrorixSession session, InteractionState st, Active current) {
        TickSends.send(session, Transactions.itemUseInAir(Transactions.USE_CLICK_AIR, ItemUseTransaction.TriggerType.SIMULATION_TICK,
                current.slot, current.held, st.position(null), true, false));
        // Re-assert the flag on the completion tick.
        session.state(AuthInputState.class).addFlag(PlayerAuthInputData.START_USING_ITEM);
        session.sendJava(entityEvent(entityIdOfLocalPlayer(), USE_ITEM_COMPLETE));
        current.completed = true;
        active = null;
        // The completed use stays in finished so a click within RESTART_WINDOW can continue it.
        finished = current;
        finishedTick = st.tick;
        DebugStats.inc("interaction.consumed");
    }

    private static void sendRelease(
            TalrorixSession session,
            InteractionState st,
            int slot,
            ItemData held,
            InteractionPayloads.PlayerSnapshot player
    ) {
        TickSends.send(session, Transactions.release(Transactions.RELEASE, slot, held, st.position(player)));
        DebugStats.inc("interaction.release");
    }

    // endregion

    // region helpers

    /** The held item after the use, or null when unchanged or unknown. */
    static ItemData heldAfter(TalrorixSession session, InteractionPayloads.UseContext ctx, ItemData held) {
        if (ctx == null || ctx.player() == null) {
            return null;
        }
        ItemStack before = ctx.player().held();
        ItemStack after = ctx.after();
        // ItemStack.matches compares count as well as item and components, so an unchanged stack
        // yields null.
        if (before == null || after == null || ItemStack.matches(before, after)) {
            return null;
        }
        if (after.isEmpty()) {
            return ItemData.AIR;
        }
        // A change in count only keeps the held Bedrock item and sets its count, instead of
        // translating afresh.
        if (ItemStack.isSameItemSameComponents(before, after)) {
            return ItemTranslator.withCount(held, after.getCount());
        }
        return ItemTranslator.toBedrock(session, after);
    }

    private static SwingSource swingSourceForBlock(InteractionPayloads.UseContext ctx) {
        if (ctx == null) {
            return SwingSource.INTERACT;
        }
        return switch (ctx.origin()) {
            case BLOCK -> SwingSource.INTERACT;
            case ITEM_ON_BLOCK -> ctx.itemClass() == InteractionPayloads.ItemClass.BLOCK
                    ? SwingSource.BUILD : SwingSource.USE_ITEM;
            default -> SwingSource.USE_ITEM;
        };
    }

    private static ItemUseTransaction.TriggerType trigger(InteractionPayloads.UseContext ctx) {
        return ctx != null && !ctx.playerInput()
                ? ItemUseTransaction.TriggerType.SIMULATION_TICK
                : ItemUseTransaction.TriggerType.PLAYER_INPUT;
    }

    /** The block the use results in: the hit block when the hit is inside it,
     * otherwise the block adjacent to the hit face. */
    static Vector3i resultPos(BlockHitResult hit) {
        // An inside hit targets the hit block. Otherwise the neighbour across the hit face is
        // used, for example one block up for a hit on the top face.
        BlockPos pos = hit.isInside() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        return BlockBreaking.vec(pos);
    }

    static float clamp01(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    /** The local player's Java entity id. */
    private static int entityIdOfLocalPlayer() {
        // This is always 1, the same id LocalAttributes.packet addresses.
        return EntityTracker.LOCAL_PLAYER_JAVA_ID;
    }

    /** Builds the entity event packet by decoding it from a buffer. */
    static ClientboundEntityEventPacket entityEvent(int entityId, byte event) {
        // Five bytes hold the int entity id (4) followed by the event byte (1), in the order the
        // codec reads them.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(5));
        buf.writeInt(entityId);
        buf.writeByte(event);
        try {
            return ClientboundEntityEventPacket.STREAM_CODEC.decode(buf);
        } finally {
            // The buffer is released even when decoding throws.
            buf.release();
        }
    }

    private static InteractionPayloads.UseContext takeContext(InteractionState st, int sequence,
            InteractionPayloads.UseKind kind) {
        InteractionPayloads.UseContext ctx = st.pendingUse;
        st.pendingUse = null;
        // The pending context is already cleared, so a mismatched one is discarded. The caller
        // then proceeds as if no context existed.
        if (ctx != null && (ctx.sequence() != sequence || ctx.kind() != kind)) {
            DebugStats.inc("interaction.contextMismatch");
            return null;
        }
        if (ctx != null) {
            // The matching context's snapshot is stored, and later used by tick-driven sends as
            // st.lastSnapshot.
            st.remember(ctx.player());
        }
        return ctx;
    }

    /** A held item use in progress. */
    static final class Active {
        final InteractionPayloads.ItemClass itemClass;
        final int slot;
        ItemData held;
        final int duration;
        final int chargeTicks;
        long start;
        boolean completed;
        boolean charged;
        boolean serverConfirmed;

        Active(InteractionPayloads.ItemClass itemClass, int slot, ItemData held, int duration,
                int chargeTicks, long start) {
            this.itemClass = itemClass;
            this.slot = slot;
            this.held = held;
            this.duration = duration;
            this.chargeTicks = chargeTicks;
            this.start = start;
        }
    }

    // endregion
}
