/*
 * Mixin generates only a setter for the private commands field. No getter is exposed here, so
 * callers must keep their own reference to any dispatcher they install.
 */
package dev.talrorix.mixin.chat;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the client's installed command dispatcher be replaced. */
@Mixin(ClientPacketListener.class)
public interface ClientPacketListenerAccessor {
	@Accessor("commands")
	void talrorix$setCommands(CommandDispatcher<ClientSuggestionProvider> commands);
}
