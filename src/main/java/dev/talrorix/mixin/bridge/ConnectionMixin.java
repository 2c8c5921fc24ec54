/*
 * Adds a per-connection bridged flag to Connection through the TalrorixConnection interface. While
 * the flag is set, isMemoryConnection is cut short and returns false before vanilla's own check
 * runs.
 */
package dev.talrorix.mixin.bridge;

import dev.talrorix.bridge.TalrorixConnection;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Connection.class)
public abstract class ConnectionMixin implements TalrorixConnection {
	@Unique
	private volatile boolean talrorix$bridged;

	@Override
	public boolean talrorix$isBridged() {
		return talrorix$bridged;
	}

	@Override
	public void talrorix$setBridged(boolean bridged) {
		this.talrorix$bridged = bridged;
	}

	/** A bridged connection never reports itself as a memory connection. */
	@Inject(method = "isMemoryConnection", at = @At("HEAD"), cancellable = true)
	private void talrorix$notMemory(CallbackInfoReturnable<Boolean> cir) {
		if (this.talrorix$bridged) {
			// Setting the return value on a cancellable HEAD injection skips the vanilla body
			// entirely.
			cir.setReturnValue(false);
		}
	}
}
