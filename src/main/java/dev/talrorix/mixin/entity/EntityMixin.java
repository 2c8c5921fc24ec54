package dev.talrorix.mixin.entity;

import dev.talrorix.translate.entity.client.ClientEntityVisuals;
import dev.talrorix.translate.entity.client.EntityVisualPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the Bedrock score tag and collision box from {@link ClientEntityVisuals}.
 * Both hooks leave vanilla behaviour alone when the entity has no such data.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {

	/** Bedrock score tag, shown below the name when present. */
	@Inject(method = "belowNameDisplay", at = @At("HEAD"), cancellable = true)
	private void talrorix$scoreTag(CallbackInfoReturnable<Component> cir) {
		// The cast through Object is needed because this mixin class is not an Entity at compile
		// time.
		EntityVisualPayload visual = ClientEntityVisuals.get((Entity) (Object) this);
		// A payload without a score tag falls through to vanilla's below-name text.
		if (visual != null && visual.scoreTag() != null) {
			cir.setReturnValue(visual.scoreTag());
		}
	}

	/** Bedrock collision box, replacing the vanilla dimensions when one is known. */
	@Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
	private void talrorix$bedrockBox(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		// The pose argument is ignored, so a known Bedrock box applies in every pose.
		EntityDimensions box = ClientEntityVisuals.dimensions((Entity) (Object) this);
		if (box != null) {
			cir.setReturnValue(box);
		}
	}
}
