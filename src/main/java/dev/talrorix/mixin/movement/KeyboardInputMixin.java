/*
 * After vanilla reads the keys each tick, this hook turns a held shield into a sneak and then
 * gives the final input to MotorController. The motor records the keys and applies the server's
 * locks there.
 */
package dev.talrorix.mixin.movement;

import dev.talrorix.physics.MotorController;
import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs after the keyboard input is read: a held shield counts as sneaking, then
 * {@link MotorController} records the keys and applies the server's input locks.
 */
@Mixin(KeyboardInput.class)
public abstract class KeyboardInputMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void talrorix$afterKeys(CallbackInfo ci) {
        // The cast through Object reaches the ClientInput fields that KeyboardInput inherits.
        ClientInput input = (ClientInput) (Object) this;
        // Applied first, so the motor records the shield sneak as a held sneak key.
        if (ClientInteraction.shieldSneak()) {
            Input k = input.keyPresses;
            // Input is immutable, so the record is rebuilt with the shift flag set and every other
            // key kept as read.
            input.keyPresses = new Input(k.forward(), k.backward(), k.left(), k.right(), k.jump(), true, k.sprint());
        }
        // Runs on every tick, shield or not, after any shield change.
        MotorController.get().onKeyboardInput(input);
    }
}
