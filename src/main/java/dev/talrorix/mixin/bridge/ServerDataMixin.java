/*
 * Adds a Bedrock flag and a PeerRendezvous reference to each ServerData, and only the flag is
 * persisted in the server list NBT. write adds the key to vanilla's finished tag, read sets the
 * flag on the ServerData vanilla returns, and copyNameIconFrom carries the flag across.
 */
package dev.talrorix.mixin.bridge;

import dev.talrorix.bedrock.PeerRendezvous;
import dev.talrorix.bridge.ServerDataExt;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerData.class)
public abstract class ServerDataMixin implements ServerDataExt {
	@Unique
	private static final String TALRORIX_KEY = "talrorix_bedrock";

	@Unique
	private volatile boolean talrorix$bedrock;

	@Unique
	private volatile PeerRendezvous talrorix$rendezvous;

	@Override
	public boolean talrorix$isBedrock() {
		return talrorix$bedrock;
	}

	@Override
	public void talrorix$setBedrock(boolean bedrock) {
		this.talrorix$bedrock = bedrock;
	}

	@Override
	public PeerRendezvous talrorix$rendezvous() {
		return talrorix$rendezvous;
	}

	@Override
	public void talrorix$setRendezvous(PeerRendezvous rendezvous) {
		this.talrorix$rendezvous = rendezvous;
	}

	@Inject(method = "write", at = @At("RETURN"))
	private void talrorix$write(CallbackInfoReturnable<CompoundTag> cir) {
		if (this.talrorix$bedrock) {
			// The key is written only when true; an absent key reads back as false, so tags for
			// ordinary servers are left exactly as vanilla wrote them.
			cir.getReturnValue().putBoolean(TALRORIX_KEY, true);
		}
	}

	@Inject(method = "read", at = @At("RETURN"))
	private static void talrorix$read(CompoundTag tag, CallbackInfoReturnable<ServerData> cir) {
		// Reads talrorix_bedrock first, then aquifer_bedrock, then defaults to false.
		ServerDataExt.setBedrock(cir.getReturnValue(),
				tag.getBooleanOr(TALRORIX_KEY, tag.getBooleanOr("aquifer_bedrock", false)));
	}

	@Inject(method = "copyNameIconFrom", at = @At("RETURN"))
	private void talrorix$copy(ServerData other, CallbackInfo ci) {
		// Runs after vanilla's copy, so the flag follows the name and icon from the other entry;
		// the rendezvous reference is not copied.
		this.talrorix$bedrock = ServerDataExt.isBedrock(other);
	}
}
