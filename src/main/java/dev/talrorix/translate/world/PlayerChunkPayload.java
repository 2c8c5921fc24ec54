/*
 * Carries the player's chunk column to the mod client. The two-argument constructor sets sectionY
 * to UNKNOWN_SECTION when the vertical section is not known.
 */
package dev.talrorix.translate.world;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The player's chunk position, with its section Y or {@link #UNKNOWN_SECTION}. */
public record PlayerChunkPayload(int x, int z, int sectionY) implements TalrorixPayload {
	public static final CustomPacketPayload.Type<PlayerChunkPayload> TYPE = TalrorixPayload.type("player_chunk");
	/**
	 * Integer.MIN_VALUE lies far outside any real section index, so it cannot be mistaken for one.
	 */
	public static final int UNKNOWN_SECTION = Integer.MIN_VALUE;

	public PlayerChunkPayload(final int x, final int z) {
		this(x, z, UNKNOWN_SECTION);
	}

	@Override
	public CustomPacketPayload.Type<PlayerChunkPayload> type() {
		return TYPE;
	}
}
