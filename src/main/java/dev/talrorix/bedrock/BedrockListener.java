/*
 * Callback interface for progress, incoming packets and disconnects during a Bedrock session.
 */
package dev.talrorix.bedrock;

import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

public interface BedrockListener {

	void onStage(ConnectStage stage);

	void onPacket(BedrockPacket packet);

	void onDisconnect(String reason, boolean translatable, boolean byServer);

	/**
	 * Folds the fail reason into a literal, non-empty reason, for example "Kicked" with a fail
	 * reason named NAME becomes "Kicked §r(NAME)". Translatable keys, a null or UNKNOWN fail
	 * reason, or an empty reason pass through unchanged and the fail reason is dropped.
	 */
	default void onDisconnect(String reason, boolean translatable, boolean byServer, DisconnectFailReason failReason) {
		if (!translatable && failReason != null && failReason != DisconnectFailReason.UNKNOWN && reason != null && !reason.isEmpty()) {
			onDisconnect(reason + " §r(" + failReason.name() + ")", false, byServer);
			return;
		}
		onDisconnect(reason, translatable, byServer);
	}
}
