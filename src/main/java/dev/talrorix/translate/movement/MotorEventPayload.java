/*
 * Wraps a MotorEvent with the session it came from, as a custom payload of type movement_event;
 * the one-argument constructor leaves the origin null.
 */
package dev.talrorix.translate.movement;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.session.TalrorixSession;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MotorEventPayload(MotorEvent event, TalrorixSession origin) implements TalrorixPayload {
	public static final CustomPacketPayload.Type<MotorEventPayload> TYPE = TalrorixPayload.type("movement_event");

	// a payload without an originating session
	public MotorEventPayload(MotorEvent event) {
		this(event, null);
	}

	@Override
	public CustomPacketPayload.Type<MotorEventPayload> type() {
		return TYPE;
	}
}
