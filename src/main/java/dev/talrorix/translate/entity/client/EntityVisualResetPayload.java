package dev.talrorix.translate.entity.client;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Optionally clears every per-entity visual override on the client, and sets the session-wide
 * player-name-tag visibility switch.
 */
public record EntityVisualResetPayload(boolean clearEntities, boolean showPlayerNameTags) implements TalrorixPayload {

	/**
	 * Handled by ClientEntityVisuals.reset, which sets the name-tag switch whether or not
	 * clearEntities is set.
	 */
	public static final CustomPacketPayload.Type<EntityVisualResetPayload> TYPE = TalrorixPayload.type("entity/visual_reset");

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
