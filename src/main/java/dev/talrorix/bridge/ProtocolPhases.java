package dev.talrorix.bridge;

import dev.talrorix.translate.join.JavaPhase;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.GamePacketTypes;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.login.LoginProtocols;

/**
 * The clientbound packet types vanilla accepts in each Java phase, so that no packet is sent to the
 * client in a phase that does not know it.
 */
final class ProtocolPhases {
	private static final Set<PacketType<?>> LOGIN = types(LoginProtocols.CLIENTBOUND_TEMPLATE.details());
	private static final Set<PacketType<?>> CONFIGURATION = types(ConfigurationProtocols.CLIENTBOUND_TEMPLATE.details());
	private static final Set<PacketType<?>> PLAY = withBundle(types(GameProtocols.CLIENTBOUND_TEMPLATE.details()));

	private ProtocolPhases() {
	}

	static boolean allows(final JavaPhase phase, final Packet<?> packet) {
		final PacketType<?> type = packet.type();

		return switch (phase) {
			// A packet in the handshake phase is judged by the login set.
			case HANDSHAKE, LOGIN -> LOGIN.contains(type);
			case CONFIGURATION -> CONFIGURATION.contains(type);
			case PLAY -> PLAY.contains(type);
		};
	}

	private static Set<PacketType<?>> types(final ProtocolInfo.Details details) {
		final Set<PacketType<?>> out = new HashSet<>();

		// listPackets reports each type with its id; only the type is kept.
		details.listPackets((type, id) -> out.add(type));

		// Set.copyOf gives an immutable set, so the phase sets cannot change after class
		// initialisation.
		return Set.copyOf(out);
	}

	/** Adds the bundle packet to the play set and drops its delimiter. */
	private static Set<PacketType<?>> withBundle(final Set<PacketType<?>> play) {
		final Set<PacketType<?>> out = new HashSet<>(play);

		// Packets are checked here as objects, so the whole bundle packet is allowed in play. The
		// delimiter listed by the play template is removed, so it is never allowed on its own.
		out.add(GamePacketTypes.CLIENTBOUND_BUNDLE);
		out.remove(GamePacketTypes.CLIENTBOUND_BUNDLE_DELIMITER);

		return Set.copyOf(out);
	}
}
