/*
 * Exposes four Entity methods tied to movement, so code outside Entity can run parts of the
 * movement step itself: the minor horizontal collision test, the movement emission lookup,
 * emission and step sound application, and block effect application.
 */
package dev.talrorix.mixin.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public interface EntityInvoker {
    @Invoker("isHorizontalCollisionMinor")
    boolean talrorix$isHorizontalCollisionMinor(Vec3 movement);

    @Invoker("getMovementEmission")
    Entity.MovementEmission talrorix$getMovementEmission();

    @Invoker("applyMovementEmissionAndPlaySound")
    void talrorix$applyMovementEmissionAndPlaySound(Entity.MovementEmission emission, Vec3 movement, BlockPos pos, BlockState state);

    @Invoker("applyEffectsFromBlocks")
    void talrorix$applyEffectsFromBlocks();
}
