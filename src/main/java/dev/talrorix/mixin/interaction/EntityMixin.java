/*
 * Adds 0.1 to every entity's getPickRadius result whenever ClientInteraction reports parity on,
 * and returns the vanilla value otherwise.
 */
package dev.talrorix.mixin.interaction;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Grows every entity's pick radius by 0.1 blocks while parity is on. */
@Mixin(Entity.class)
public abstract class EntityMixin {

    /**
     * Extra pick radius, in blocks, applied under parity.
     */
    @Unique private static final float TALRORIX$BEDROCK_PICK_GROWTH = 0.1F;

    @ModifyReturnValue(method = "getPickRadius", at = @At("RETURN"))
    private float talrorix$bedrockPickRadius(float radius) {
        // Parity is checked on each call, so turning it off restores the vanilla radius at once; a
        // vanilla 0.0 becomes 0.1 while it is on.
        return ClientInteraction.parity() ? radius + TALRORIX$BEDROCK_PICK_GROWTH : radius;
    }
}
