package dev.talrorix.mixin.chat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.chat.client.ChatOverlay;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The overlay ("above hotbar") slot: private fields exposed, and the queue ticked. */
@Mixin(Hud.class)
abstract class HudMixin implements ChatOverlay.HudAccess {
	/**
	 * Shadowed so ChatOverlay can read and reset the remaining display time through HudAccess.
	 */
	@Shadow private int overlayMessageTime;
	@Shadow private Component overlayMessageString;

	@Override public int talrorix$overlayTime() { return this.overlayMessageTime; }
	@Override public void talrorix$setOverlayTime(int ticks) { this.overlayMessageTime = ticks; }
	@Override public Component talrorix$overlayMessage() { return this.overlayMessageString; }

	/** Advances the overlay message queue each tick. */
	@Inject(method = "tick", at = @At("TAIL"))
	private void talrorix$popupQueue(boolean pause, CallbackInfo ci) {
		// Runs at TAIL, so the queue sees the overlay time after vanilla's own tick handling has
		// run.
		ChatOverlay.tick((Hud) (Object) this, this.overlayMessageTime);
	}

	/**
	 * While a session is active, an overlay message containing line breaks is
	 * drawn line by line; otherwise the text renders as vanilla would.
	 */
	@WrapOperation(method = "extractOverlayMessage",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;textWithBackdrop"
							+ "(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIII)V"))
	private void talrorix$multiLine(GuiGraphicsExtractor graphics, Font font, Component text,
			int x, int y, int width, int color, Operation<Void> original) {
		// Splitting on newlines happens only while a session is active and the text contains a
		// line break; everything else goes through the original call.
		if (SessionManager.isActive() && text.getString().indexOf('\n') >= 0)
			ChatOverlay.drawLines(graphics, font, text, y, color);
		else original.call(graphics, font, text, x, y, width, color);
	}
}
