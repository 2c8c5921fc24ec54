/*
 * Answers Bedrock data-driven UI traffic without rendering anything. Each show-screen packet is
 * refused at once with an INVALID_FORM close for the same form id, while close, reload and
 * data-store packets only bump debug counters. FormModule wires these handlers up, and they share
 * one flag that limits logging to the first refusal.
 */
package dev.talrorix.translate.form;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUICloseScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUIReloadPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataDrivenUIShowScreenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundDataStorePacket;
import org.cloudburstmc.protocol.bedrock.packet.ServerboundDataDrivenScreenClosedPacket;

/**
 * Data-driven UI handling. Screens are not supported: every shown screen is answered with
 * {@link ServerboundDataDrivenScreenClosedPacket.CloseReason#INVALID_FORM}; the other packets are
 * only counted.
 */
public final class DataDrivenUi {

	/**
	 * Set by the first refusal and never reset, so later refusals in any session stay silent;
	 * volatile makes the write visible across threads.
	 */
	private static volatile boolean logged;

	private DataDrivenUi() {
	}

	/// Rejects the screen, logging the first rejection only.
	static void onShow(TalrorixSession session, ClientboundDataDrivenUIShowScreenPacket packet) {
		var closed = new ServerboundDataDrivenScreenClosedPacket();
		// Echoing the incoming form id lets the server match the refusal to the screen it asked to
		// open.
		closed.setFormId(packet.getFormId());
		closed.setCloseReason(ServerboundDataDrivenScreenClosedPacket.CloseReason.INVALID_FORM);
		session.sendBedrock(closed);
		DebugStats.inc("formhud.ddui.rejected");
		if (!logged) {
			logged = true;
			Talrorix.LOG.debug("Data-driven UI screen '{}' is not supported; answered INVALID_FORM",
					packet.getScreenId());
		}
	}

	static void onClose(TalrorixSession session, ClientboundDataDrivenUICloseScreenPacket packet) {
		DebugStats.inc("formhud.ddui.close");
	}

	static void onReload(TalrorixSession session, ClientboundDataDrivenUIReloadPacket packet) {
		DebugStats.inc("formhud.ddui.reload");
	}

	static void onDataStore(TalrorixSession session, ClientboundDataStorePacket packet) {
		DebugStats.add("formhud.ddui.dataStore", packet.getUpdates().size());
	}
}
