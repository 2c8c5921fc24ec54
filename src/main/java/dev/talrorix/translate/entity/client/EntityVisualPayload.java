package dev.talrorix.translate.entity.client;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/**
 * Per-entity visuals the server resolved, so the client can restyle the entity's own rendering:
 * a {@code nameTag} / {@code scoreTag}, the exact size override, and an optional
 * {@code customIdentifier}. An empty payload clears everything for {@code entityId}.
 */
public record EntityVisualPayload(
		int entityId,
		boolean overrideName,
		@Nullable Component nameTag,
		@Nullable Component scoreTag,
		float width,
		float height,
		@Nullable String customIdentifier
) implements TalrorixPayload {

	public static final CustomPacketPayload.Type<EntityVisualPayload> TYPE = TalrorixPayload.type("entity/visual");

	/**
	 * Only overrideName, scoreTag, width and customIdentifier are checked. A payload with
	 * overrideName false and a NaN width counts as empty whatever nameTag or height hold.
	 */
	public boolean isEmpty() {
		return !this.overrideName && this.scoreTag == null && Float.isNaN(this.width) && this.customIdentifier == null;
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
