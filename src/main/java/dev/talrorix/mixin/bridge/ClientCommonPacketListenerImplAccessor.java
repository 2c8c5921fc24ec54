/*
 * Gives other code a Mixin-generated setter for the client listener's private
 * seenInsecureChatWarning flag, so the flag can be set from outside the class.
 */
package dev.talrorix.mixin.bridge;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientCommonPacketListenerImplAccessor {
	@Accessor("seenInsecureChatWarning")
	void talrorix$setSeenInsecureChatWarning(boolean seen);
}
