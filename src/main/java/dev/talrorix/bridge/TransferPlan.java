package dev.talrorix.bridge;

import dev.talrorix.translate.join.JavaPhase;

/** How a transfer is carried out, depending on the phases the Java connection is in. */
enum TransferPlan {
	RECONFIGURE,
	HAND_OVER,
	JAVA_TRANSFER,
	REFUSE;

	/**
	 * Picks the plan for a transfer, given whether it is usable at all, the clientbound and
	 * serverbound phases of the connection and whether configuration has already started.
	 */
	static TransferPlan choose(final boolean usable, final JavaPhase clientbound, final JavaPhase serverbound, final boolean configurationStarted) {
		// An unusable transfer is refused whatever the phases.
		if (!usable) return REFUSE;

		return switch (clientbound) {
			case HANDSHAKE, LOGIN -> HAND_OVER;
			// Once configuration has started, the connection is no longer handed over.
			case CONFIGURATION -> configurationStarted ? JAVA_TRANSFER : HAND_OVER;
			// Reconfigure only when both directions are in play.
			case PLAY -> serverbound == JavaPhase.PLAY ? RECONFIGURE : JAVA_TRANSFER;
		};
	}
}
