/*
 * Extends LivingEntity.isBlocking so that the local player also counts as blocking while
 * ClientInteraction reports the server-side block.
 */
package dev.talrorix.mixin.interaction;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The local player counts as blocking while the Bedrock server reports it blocking. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * Vanilla's check still runs first. The result can only change from false to true.
     */
    @ModifyReturnValue(method = "isBlocking", at = @At("RETURN"))
    private boolean talrorix$serverBlocking(boolean blocking) {
        // Only the local player; every other entity keeps java's answer.
        return blocking || (Object) this instanceof LocalPlayer && ClientInteraction.localBlocking();
    }
}
