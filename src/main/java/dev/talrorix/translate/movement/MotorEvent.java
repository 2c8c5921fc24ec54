/*
 * A closed set of movement events, each an immutable record of plain values, so a switch over
 * MotorEvent can be exhaustive. Teleport, Correction, Motion, Attributes, Effect, ActorFlags and
 * MovementEffect carry a tick; Reset, Abilities, InputLocks, Settings and Placeholders do not.
 */
package dev.talrorix.translate.movement;

public sealed interface MotorEvent permits
	MotorEvent.Teleport,
	MotorEvent.Reset,
	MotorEvent.Correction,
	MotorEvent.Motion,
	MotorEvent.Attributes,
	MotorEvent.Effect,
	MotorEvent.ActorFlags,
	MotorEvent.Abilities,
	MotorEvent.MovementEffect,
	MotorEvent.InputLocks,
	MotorEvent.Settings,
	MotorEvent.Placeholders {

	record Teleport(float x, float y, float z, float yaw, float pitch, boolean onGround, boolean soft, boolean handled, long tick) implements MotorEvent {
	}

	record Reset(float x, float y, float z, float yaw, float pitch) implements MotorEvent {
	}

	/**
	 * Along with position and delta, it carries vehicle pitch, yaw and angular velocity, plus a
	 * flag saying whether it targets a vehicle.
	 */
	record Correction(boolean vehicle, float x, float y, float z, float deltaX, float deltaY, float deltaZ, boolean onGround, long tick, float vehiclePitch, float vehicleYaw, float vehicleAngularVelocity) implements MotorEvent {
	}

	record Motion(float x, float y, float z, long tick) implements MotorEvent {
	}

	// a null field carries no update
	record Attributes(Float movement, Boolean sprintModifier, Float underwater, Float lava, long tick) implements MotorEvent {
	}

	record Effect(int id, int amplifier, int duration, boolean remove, long tick) implements MotorEvent {
	}

	// the short constructor leaves sneaking, swimming and crawling unset
	record ActorFlags(Boolean sprinting, Boolean gliding, Boolean immobile, Boolean hasGravity, Boolean sneaking, Boolean swimming, Boolean crawling, long tick) implements MotorEvent {

		public ActorFlags(Boolean sprinting, Boolean gliding, Boolean immobile, Boolean hasGravity, long tick) {
			this(sprinting, gliding, immobile, hasGravity, null, null, null, tick);
		}
	}

	record Abilities(boolean mayFly, boolean flying, boolean noClip, float flySpeed, float verticalFlySpeed) implements MotorEvent {
	}

	record MovementEffect(int type, int duration, long tick) implements MotorEvent {
	}

	/**
	 * All locks are packed as bits of one int.
	 */
	record InputLocks(int bits) implements MotorEvent {
	}

	record Settings(int rewindHistorySize, boolean serverAuthoritativeBlockBreaking) implements MotorEvent {
	}

	/**
	 * The array is stored as passed, and record equality compares arrays by reference, so two
	 * events with equal contents are not equal.
	 */
	record Placeholders(long[] sections) implements MotorEvent {
	}
}
