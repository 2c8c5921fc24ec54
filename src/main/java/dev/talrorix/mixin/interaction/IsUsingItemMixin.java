/*
 * Extends the item model's "using item" condition so that a shield the Bedrock server reports as
 * blocking gets the blocking model even when Java sees no item in use.
 */
package dev.talrorix.mixin.interaction;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.renderer.item.properties.conditional.IsUsingItem;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The item model's "using item" condition, which picks the shield's blocking model, also holds
 * for the local player's shield while the Bedrock server reports it blocking.
 */
@Mixin(IsUsingItem.class)
public abstract class IsUsingItemMixin {

    /**
     * Only widens vanilla's result: a true from vanilla is kept, and a false becomes true only
     * when ClientInteraction says this entity's stack renders as blocking.
     */
    @ModifyReturnValue(method = "get", at = @At("RETURN"))
    private boolean talrorix$bedrockBlocking(boolean using, @Local(argsOnly = true) ItemStack stack,
            @Local(argsOnly = true) LivingEntity entity) {
        return using || ClientInteraction.rendersBlocking(entity, stack);
    }
}
