/*
 * Gives read access to LivingEntity's equipment and autoSpinAttackTicks fields, and a call into
 * setLivingEntityFlag, which takes a flag and the value to set.
 */
package dev.talrorix.mixin.movement;

import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Accessor("equipment")
    EntityEquipment talrorix$equipment();
    @Accessor("autoSpinAttackTicks")
    int talrorix$autoSpinAttackTicks();
    @Invoker("setLivingEntityFlag")
    void talrorix$setLivingEntityFlag(int flag, boolean value);
}
