/*
 * Intercepts custom payload packets where the packet listener passes the payload on, so the mod's
 * handlers see each payload before the game's own payload handling does.
 */
package dev.talrorix.mixin.bridge;

import dev.talrorix.bridge.ClientPayloads;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands each custom payload, on the client thread, to the mod's handlers; one they consume goes no further. */
@Mixin(ClientCommonPacketListenerImpl.class)
abstract class ClientCommonPacketListenerImplMixin {
	/**
	 * Injected at the call to the payload overload. Cancelling skips that call and the rest of the
	 * method.
	 */
	@Inject(method = "handleCustomPayload(Lnet/minecraft/network/protocol/common/ClientboundCustomPayloadPacket;)V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientCommonPacketListenerImpl;"
					+ "handleCustomPayload(Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V"),
			cancellable = true)
	private void talrorix$payload(ClientboundCustomPayloadPacket packet, CallbackInfo ci) {
		// handle returns true when a handler consumed the payload. A payload no handler consumes
		// reaches the game unchanged.
		if (ClientPayloads.handle(packet.payload())) ci.cancel();
	}
}
