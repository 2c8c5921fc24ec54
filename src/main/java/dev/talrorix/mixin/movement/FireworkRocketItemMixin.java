/*
 * Reports every firework rocket use to MotorController, leaving vanilla's handling of the use
 * untouched.
 */
package dev.talrorix.mixin.movement;

import dev.talrorix.physics.MotorController;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports a firework use to {@link MotorController}, which boosts only while gliding. */
@Mixin(FireworkRocketItem.class)
public abstract class FireworkRocketItemMixin {

    /**
     * At HEAD and never cancelled, so the motor hears each use before vanilla decides its outcome,
     * whether or not the rocket is launched.
     */
    @Inject(method = "use", at = @At("HEAD"))
    private void talrorix$fireworkBoost(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        MotorController.get().onFireworkUse(player);
    }
}
