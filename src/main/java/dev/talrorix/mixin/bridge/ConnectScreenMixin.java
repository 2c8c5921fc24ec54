/*
 * Redirects joins of Bedrock server entries away from the Java connection path into
 * BedrockConnect, before any Java connection is opened.
 */
package dev.talrorix.mixin.bridge;

import dev.talrorix.bridge.BedrockConnect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every join goes through the connect step: a Bedrock entry is handed to the Bedrock connector instead. */
@Mixin(ConnectScreen.class)
abstract class ConnectScreenMixin {
	/**
	 * At HEAD, before vanilla resolves or opens anything. After the cancel, the Bedrock connector
	 * alone drives this screen.
	 */
	@Inject(method = "connect", at = @At("HEAD"), cancellable = true)
	private void talrorix$bedrock(Minecraft minecraft, ServerAddress hostAndPort, ServerData server,
			@Nullable TransferState transfer, CallbackInfo ci) {
		if (BedrockConnect.isBedrock(server)) {
			// Casting through Object is how a mixin refers to the instance of its target class.
			// The screen, address, entry and transfer state are passed on unchanged.
			BedrockConnect.start((ConnectScreen) (Object) this, minecraft, hostAndPort, server, transfer);
			ci.cancel();
		}
	}
}
