/*
 * Keeps the Bedrock flag stored through ServerDataExt consistent when the multiplayer screen's
 * edit and direct-join dialogs close. Both injections run at the head of vanilla's callbacks, so
 * they still see editingServer before vanilla handles it, and each acts only when the dialog
 * reported true.
 */
package dev.talrorix.mixin.bridge;

import dev.talrorix.bridge.ServerDataExt;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(JoinMultiplayerScreen.class)
public abstract class JoinMultiplayerScreenMixin {
	@Shadow private ServerData editingServer;
	@Shadow protected ServerSelectionList serverSelectionList;
	@Shadow private ServerList servers;

	/** Copy the Bedrock flag from the edited server onto the selected list entry. */
	@Inject(method = "editServerCallback", at = @At("HEAD"))
	private void talrorix$copyEditedFlag(boolean result, CallbackInfo ci) {
		// The target is the list's current selection, not an address lookup; if the selection is
		// not an online server entry, nothing is copied.
		if (result && editingServer != null
				&& serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry) {
			ServerDataExt.setBedrock(entry.getServerData(), ServerDataExt.isBedrock(editingServer));
		}
	}

	/**
	 * After a direct join, sync the Bedrock flag onto an existing list entry
	 * with the same address and save the list.
	 */
	@Inject(method = "directJoinCallback", at = @At("HEAD"))
	private void talrorix$copyDirectFlag(boolean result, CallbackInfo ci) {
		if (result && editingServer != null) {
			ServerData existing = this.servers.get(editingServer.ip);
			// Skips when no saved entry has this ip, or when the lookup returns the edited object
			// itself. Save runs only when the flag actually differs, so an unchanged flag causes
			// no write.
			if (existing != null && existing != editingServer) {
				if (ServerDataExt.isBedrock(existing) != ServerDataExt.isBedrock(editingServer)) {
					ServerDataExt.setBedrock(existing, ServerDataExt.isBedrock(editingServer));
					this.servers.save();
				}
			}
		}
	}
}
