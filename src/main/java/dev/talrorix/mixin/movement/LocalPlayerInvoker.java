/*
 * Exposes LocalPlayer's updateAutoJump, so other code can call it with its xxa and zza arguments.
 */
package dev.talrorix.mixin.movement;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LocalPlayer.class)
public interface LocalPlayerInvoker {
    @Invoker("updateAutoJump")
    void talrorix$updateAutoJump(float xxa, float zza);
}
