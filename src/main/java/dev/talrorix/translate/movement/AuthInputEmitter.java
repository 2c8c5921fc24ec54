/*
 * Sends one Bedrock PlayerAuthInputPacket per tick from the pending MotorTickPayload plus the
 * one-shot input held in AuthInputState. onTickEnd takes and clears movement.pending, drops
 * everything until JoinState is initialized, then builds and sends the packet, clears the extra
 * state, records the tick and send count, and measures send cadence with InputCadence and input
 * delay with InputClock. build copies rotation, position, motion and flags, fixes the input mode
 * to mouse and crosshair, then attaches any queued interactions and a known vehicle.
 */
package dev.talrorix.translate.movement;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.join.JoinState;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.ClientPlayMode;
import org.cloudburstmc.protocol.bedrock.data.InputInteractionModel;
import org.cloudburstmc.protocol.bedrock.data.InputMode;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.PlayerBlockActionData;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;

public final class AuthInputEmitter {
	public static final int MAX_BLOCK_ACTIONS = 100;

	private AuthInputEmitter() {
	}

	public static void onTickEnd(TalrorixSession session) {
		MovementSession movement = session.state(MovementSession.class);
		MotorTickPayload tick = movement.pending;
		// Pending is cleared before any check, so a tick's payload is handled at most once, even
		// when it is dropped.
		movement.pending = null;
		if (tick == null) {
			return;
		}

		AuthInputState extra = session.state(AuthInputState.class);

		if (!session.state(JoinState.class).isInitialized()) {
			// nothing is sent before the Bedrock side is initialized; the
			// input collected for this tick is dropped
			extra.clear();
			DebugStats.inc("movement.authInputsBeforeSpawn");
			return;
		}

		PlayerAuthInputPacket packet = build(session, tick, extra);
		// Cleared right after building, so each queued interaction goes out in exactly one packet.
		extra.clear();
		movement.lastSentTick = tick.tick();
		movement.sentInputs++;
		DebugStats.inc("movement.authInputs");
		session.sendBedrock(packet);

		// time from the stamp taken for this tick until the packet was handed
		// to the Bedrock session
		long now = System.nanoTime();
		noteCadence(movement.cadence, now);
		noteDelay(movement, InputClock.since(tick.tick(), now));
	}

	/**
	 * A negative value, such as the -1 from InputClock.since when the slot was overwritten, is
	 * ignored. Milliseconds come from integer division, so 25.9ms counts as 25. Above 25ms the
	 * input counts as late. A note is written when the input is late or when it equals the current
	 * maximum: a delay of 30ms is noted, while 10ms under a 40ms maximum is not.
	 */
	static void noteDelay(MovementSession movement, long nanos) {
		if (nanos < 0) {
			return;
		}
		long ms = nanos / 1_000_000L;
		if (ms > movement.maxInputDelayMs) {
			movement.maxInputDelayMs = ms;
		}
		if (ms > 25) {
			movement.lateInputs++;
			DebugStats.inc("movement.lateInputs");
		}
		if (ms > 25 || movement.maxInputDelayMs == ms) {
			DebugStats.note("movement.inputDelay", "last=" + ms + "ms max=" + movement.maxInputDelayMs + "ms late=" + movement.lateInputs);
		}
	}

	// counts every packet sent inside the trailing 50ms and reports when that
	// exceeds InputCadence.BURST or raises the maximum
	static void noteCadence(InputCadence cadence, long nanos) {
		// Read before recording so that a raised maximum can be noticed.
		int maxBefore = cadence.max();
		int inWindow = cadence.record(nanos);
		if (inWindow > InputCadence.BURST) {
			DebugStats.inc("movement.inputBursts");
		}
		if (inWindow > InputCadence.BURST || cadence.max() != maxBefore) {
			DebugStats.note("movement.inputCadence", "max50ms=" + cadence.max() + " bursts=" + cadence.bursts() + " last=" + inWindow);
		}
	}

	/**
	 * Only reads the tick and the extra state; clearing is left to the caller.
	 */
	static PlayerAuthInputPacket build(TalrorixSession session, MotorTickPayload tick, AuthInputState extra) {
		PlayerAuthInputPacket packet = new PlayerAuthInputPacket();

		packet.setRotation(Vector3f.from(tick.pitch(), tick.yaw(), tick.headYaw()));
		packet.setPosition(Vector3f.from(tick.x(), tick.y(), tick.z()));
		packet.setMotion(Vector2f.from(tick.moveX(), tick.moveZ()));

		// the per-tick flags plus the one-shot flags recorded since the
		// previous packet
		packet.getInputData().addAll(tick.flags());
		packet.getInputData().addAll(extra.oneShotFlags);
		// Block breaking delay is flagged on every packet.
		packet.getInputData().add(PlayerAuthInputData.BLOCK_BREAKING_DELAY_ENABLED);

		packet.setInputMode(InputMode.MOUSE);
		packet.setPlayMode(ClientPlayMode.NORMAL);
		packet.setInputInteractionModel(InputInteractionModel.CROSSHAIR);
		packet.setInteractRotation(Vector2f.from(tick.pitch(), tick.yaw()));
		packet.setTick(tick.tick());
		packet.setDelta(Vector3f.from(tick.deltaX(), tick.deltaY(), tick.deltaZ()));

		packet.setAnalogMoveVector(Vector2f.ZERO);
		packet.setCameraOrientation(Vector3f.from(tick.cameraX(), tick.cameraY(), tick.cameraZ()));
		packet.setRawMoveVector(Vector2f.from(tick.rawMoveX(), tick.rawMoveZ()));

		packet.setPredictedVehicle(0);
		packet.setVehicleRotation(Vector2f.ZERO);

		// These four flags are stripped from whatever the tick or the one-shot set carried, so
		// each is present only when its matching data is attached below.
		packet.getInputData().remove(PlayerAuthInputData.PERFORM_ITEM_INTERACTION);
		packet.getInputData().remove(PlayerAuthInputData.PERFORM_ITEM_STACK_REQUEST);
		packet.getInputData().remove(PlayerAuthInputData.PERFORM_BLOCK_ACTIONS);
		packet.getInputData().remove(PlayerAuthInputData.IN_CLIENT_PREDICTED_IN_VEHICLE);

		// item and block interactions ride only the packet of the tick they
		// were queued for; the state is cleared once this packet is built
		if (extra.itemUseTransaction != null) {
			packet.getInputData().add(PlayerAuthInputData.PERFORM_ITEM_INTERACTION);
			packet.setItemUseTransaction(extra.itemUseTransaction);
		}
		if (extra.itemStackRequest != null) {
			packet.getInputData().add(PlayerAuthInputData.PERFORM_ITEM_STACK_REQUEST);
			packet.setItemStackRequest(extra.itemStackRequest);
		}
		if (!extra.blockActions.isEmpty()) {
			packet.getInputData().add(PlayerAuthInputData.PERFORM_BLOCK_ACTIONS);
			// At most 100 actions are copied; the rest are counted and then lost when the state is
			// cleared.
			int count = Math.min(MAX_BLOCK_ACTIONS, extra.blockActions.size());
			for (int i = 0; i < count; i++) {
				PlayerBlockActionData action = extra.blockActions.get(i);
				// Each copy carries only the action, position and face.
				PlayerBlockActionData copy = new PlayerBlockActionData();
				copy.setAction(action.getAction());
				copy.setBlockPosition(action.getBlockPosition());
				copy.setFace(action.getFace());
				packet.getPlayerActions().add(copy);
			}
			if (extra.blockActions.size() > MAX_BLOCK_ACTIONS) {
				DebugStats.inc("movement.blockActionsDropped");
			}
		}

		// A negative Java id means no vehicle; if the tracker returns -1 for the id, the packet
		// keeps vehicle 0 and zero vehicle rotation.
		if (tick.vehicleJavaId() >= 0) {
			long vehicle = session.state(EntityTracker.class).uniqueId(tick.vehicleJavaId());
			if (vehicle != -1L) {
				packet.getInputData().add(PlayerAuthInputData.IN_CLIENT_PREDICTED_IN_VEHICLE);
				packet.setVehicleRotation(Vector2f.from(tick.vehiclePitch(), tick.vehicleYaw()));
				packet.setPredictedVehicle(vehicle);
			}
		}

		return packet;
	}
}
