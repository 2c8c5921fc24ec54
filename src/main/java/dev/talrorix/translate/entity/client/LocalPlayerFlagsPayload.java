/*
 * Carries two server-chosen flags and, once registered, writes them straight onto the client's own
 * player: the shared on-fire flag and invisibility.
 */
package dev.talrorix.translate.entity.client;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.bridge.ClientPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server-sent local-player flags: on fire and invisible, applied to the client's own player.
 */
public record LocalPlayerFlagsPayload(boolean onFire, boolean invisible) implements TalrorixPayload {

	public static final CustomPacketPayload.Type<LocalPlayerFlagsPayload> TYPE = TalrorixPayload.type("entity/local_flags");

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void register() {
		ClientPayloads.register(LocalPlayerFlagsPayload.class, payload -> {
			var minecraft = Minecraft.getInstance();
			// A payload that arrives while no local player exists is dropped, not kept for later,
			// so its flags are never applied.
			if (minecraft.player == null) {
				return;
			}
			minecraft.player.setSharedFlagOnFire(payload.onFire());
			minecraft.player.setInvisible(payload.invisible());
		});
	}
}
