package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Exposes the pending block-state predictions to {@link ClientInteraction} and tracks
 * which predicted positions the server has since reported a state for.
 */
@Mixin(BlockStatePredictionHandler.class)
public abstract class BlockStatePredictionHandlerMixin implements ClientInteraction.PredictionAccess {

    /**
     * Keyed by BlockPos.asLong; values are read and written through ServerVerifiedStateAccessor.
     */
    @Shadow @Final private Long2ObjectOpenHashMap<?> serverVerifiedStates;
    @Shadow private int currentSequenceNr;

    /** Positions the server has reported a state for since their last local prediction. */
    @Unique private final LongOpenHashSet talrorix$serverSpoke = new LongOpenHashSet();

    /** A local prediction voids earlier server reports: those blocks must be re-confirmed. */
    @Inject(method = "retainKnownServerState", at = @At("HEAD"))
    private void talrorix$predicted(BlockPos pos, BlockState state, LocalPlayer player, CallbackInfo ci) {
        talrorix$serverSpoke.remove(pos.asLong());
    }

    @Inject(method = "updateKnownServerState", at = @At("RETURN"))
    private void talrorix$serverState(BlockPos pos, BlockState blockState, CallbackInfoReturnable<Boolean> cir) {
        // A false return leaves no mark, so only reports the handler itself accepted count.
        if (cir.getReturnValueZ()) talrorix$serverSpoke.add(pos.asLong());
    }

    /** Once no predictions are pending, the record is no longer needed. */
    @Inject(method = "endPredictionsUpTo", at = @At("TAIL"))
    private void talrorix$ended(int sequence, ClientLevel level, CallbackInfo ci) {
        // Clearing only when nothing is pending keeps the marks for positions still awaiting
        // confirmation.
        if (serverVerifiedStates.isEmpty()) {
            talrorix$serverSpoke.clear();
        }
    }

    @Override
    public void talrorix$accept(int sequence, ClientLevel level) {
        // Only each entry's server state is written; no keys are added or removed during the loop.
        for (Long2ObjectMap.Entry<?> entry : serverVerifiedStates.long2ObjectEntrySet()) {
            final ServerVerifiedStateAccessor state = (ServerVerifiedStateAccessor) entry.getValue();
            final long pos = entry.getLongKey();
            // Predictions up to the sequence that the server never reported on take the
            // level's current state as their server state.
            if (state.talrorix$sequence() <= sequence && !talrorix$serverSpoke.contains(pos)) {
                state.talrorix$setServerState(level.getBlockState(BlockPos.of(pos)));
            }
        }
    }

    @Override
    public long[] talrorix$positions(int sequence) {
        final LongArrayList out = new LongArrayList();
        for (Long2ObjectMap.Entry<?> entry : serverVerifiedStates.long2ObjectEntrySet()) {
            // Exact match: only predictions made under this one sequence, possibly none, giving an
            // empty array.
            if (((ServerVerifiedStateAccessor) entry.getValue()).talrorix$sequence() == sequence) {
                out.add(entry.getLongKey());
            }
        }
        return out.toLongArray();
    }

    @Override
    public int talrorix$currentSequence() {
        // The handler's live counter, read without changing it.
        return currentSequenceNr;
    }
}
