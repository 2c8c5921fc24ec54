package dev.talrorix.mixin.interaction;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to the private fields of the inner {@code ServerVerifiedState}, targeted by class name.
 */
@Mixin(targets = "net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler$ServerVerifiedState")
public interface ServerVerifiedStateAccessor {
    /**
     * Reads the sequence stored with the verified state.
     */
    @Accessor("sequence")
    int talrorix$sequence();

    /**
     * Writes over the stored block state in place.
     */
    @Accessor("blockState")
    void talrorix$setServerState(BlockState state);
}
