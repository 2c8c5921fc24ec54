/*
 * While CameraController.forcedType() is non-null, reads of the perspective option return that
 * type and changes to it are dropped. When it returns null, both methods behave as in vanilla.
 */
package dev.talrorix.mixin.hud;

import dev.talrorix.translate.hud.client.CameraController;

import net.minecraft.client.CameraType;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Locks the perspective to the preset while it is chosen. */
@Mixin(Options.class)
abstract class OptionsMixin {

	@Inject(method = "getCameraType", at = @At("HEAD"), cancellable = true)
	private void talrorix$presetPerspective(CallbackInfoReturnable<CameraType> cir) {
		// Checked on every read, so the lock ends as soon as forcedType returns null again.
		CameraType forced = CameraController.forcedType();
		if (forced != null) {
			cir.setReturnValue(forced);
		}
	}

	@Inject(method = "setCameraType", at = @At("HEAD"), cancellable = true)
	private void talrorix$lockPerspective(CameraType type, CallbackInfo ci) {
		// Cancelling at HEAD drops the change completely, so the stored option keeps its previous
		// value, and that value is reported again once the lock lifts.
		if (CameraController.forcedType() != null) {
			ci.cancel();
		}
	}
}
