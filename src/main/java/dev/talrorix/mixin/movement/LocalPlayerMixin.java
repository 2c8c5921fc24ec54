/*
 * Hooks the local player into MotorController at two points. The head of move can be cancelled
 * outright, and the head of onUpdateAbilities only notifies. Both hooks cast this to LocalPlayer,
 * which holds because the mixin is applied to that class, and both fetch the controller through
 * its static accessor on every call.
 */
package dev.talrorix.mixin.movement;

import dev.talrorix.physics.MotorController;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks Java's own move while Bedrock physics drive the player, and reports local flight
 * toggles to {@link MotorController}.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void talrorix$blockJavaMove(MoverType type, Vec3 movement, CallbackInfo ci) {
        // The simulation already placed the player; a Java move on top would apply it twice.
        if (MotorController.get().blocksJavaMove((LocalPlayer) (Object) this, type)) {
            // Cancelling at HEAD skips the whole vanilla move for this call, including its
            // collision and position update; the controller receives both the player and the move
            // type.
            ci.cancel();
        }
    }

    /** Java calls this right after the player toggles flight (double jump or landing). */
    @Inject(method = "onUpdateAbilities", at = @At("HEAD"))
    private void talrorix$flightToggle(CallbackInfo ci) {
        MotorController.get().onFlightToggle((LocalPlayer) (Object) this);
    }
}
