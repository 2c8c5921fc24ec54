/*
 * Keeps the live movement state, applies server movement events to it, and records every simulated
 * tick in history so that late events can be slotted in retroactively. tick() drains the pending
 * queue into the state, runs the motor and records the result. receive() routes each incoming
 * event. Corrections, and tick-stamped events whose tick is still in history, rewrite history
 * through replayFrom. Any other event waits in pending until the next tick() call. applyEvent
 * returns a bitmask of knockback and teleport effects, which both paths use to set up motor.tick.
 */
package dev.talrorix.physics;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.movement.MotorEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The authoritative simulation. It owns the state, preserves the history and replays it again when the server corrects an old tick.
 *
 */
public final class MotorSimulation {

	/**
	 * NOW means the event was settled on the spot, REPLAYED means it was inserted into history and
	 * re-simulated, and PENDING means it is queued for the next tick().
	 */
	public enum Outcome {
		NOW, REPLAYED, PENDING
	}

	/**
	 * Bit flags returned by applyEvent and OR-ed together by applyAll; a handled hard teleport
	 * yields 0b110.
	 */
	private static final int APPLIED_KNOCKBACK = 0b001;
	private static final int APPLIED_TELEPORT = 0b010;
	private static final int APPLIED_HANDLED_TELEPORT = 0b100;
	/**
	 * The recentCorrections note list is capped at this size, and the oldest note is dropped
	 * first.
	 */
	private static final int RECENT = 8;
	static final float MAX_SERVER_VELOCITY = 100f;
	static final float MAX_SPEED_VALUE = 1024f;
	static final int MAX_AMPLIFIER = 255;

	public final MotorState state = new MotorState();
	public final MotorHistory history = new MotorHistory();
	private final BedrockMotor motor = new BedrockMotor();
	private final List<MotorEvent> pending = new ArrayList<>();
	private int corrections;
	private int replayedTicks;
	private boolean handledTeleport;
	private final ArrayDeque<String> recentCorrections = new ArrayDeque<>();

	public void tick(final long tick, final MotorInput input, final MotorWorld world) {
		// Copying before the clear keeps the list that goes into history intact.
		final List<MotorEvent> events = new ArrayList<>(pending);
		pending.clear();
		// Snapshot taken before any event is applied, so a non-finite result rolls back the events
		// as well as the motor step.
		final MotorState before = state.copy();
		final int applied = applyAll(state, events);
		input.teleport = teleportTick(applied);
		if ((applied & APPLIED_HANDLED_TELEPORT) != 0) handledTeleport = true;
		motor.tick(state, input, world, true, (applied & APPLIED_KNOCKBACK) != 0);
		if (!finite(state)) {
			state.copyFrom(before);
			state.velocity = Vec3f.zero();
			DebugStats.inc("movement.nonFinite");
		}
		// The tick is recorded even after a rollback, with its events, so a later replay
		// re-applies them.
		history.record(tick, input, events, state);
	}

	private static boolean teleportTick(final int applied) {
		return (applied & APPLIED_TELEPORT) != 0
				&& !TalrorixConfig.get().movementTeleportTickMoves;
	}

	private static boolean finite(final MotorState s) {
		return Float.isFinite(s.x) && Float.isFinite(s.y) && Float.isFinite(s.z) && s.velocity.isFinite();
	}

	public Outcome receive(final MotorEvent event, final MotorWorld world) {
		switch (event) {
			// Vehicle corrections are acknowledged with NOW but change nothing.
			case MotorEvent.Correction c when !c.vehicle() -> {
				correct(c, world);
				return Outcome.NOW;
			}
			case MotorEvent.Correction ignored -> {
				return Outcome.NOW;
			}
			case MotorEvent.Reset r -> {
				// Pending events are applied first so that their handled-teleport flag is not
				// lost. Clearing history afterwards stops any later event from replaying across
				// the reset.
				final int applied = applyAll(state, pending);
				if ((applied & APPLIED_HANDLED_TELEPORT) != 0) handledTeleport = true;
				applyEvent(state, r);
				pending.clear();
				history.clear();
				return Outcome.NOW;
			}
			case MotorEvent.Teleport t -> {
				// A tick of 0 means the event is unstamped. A hard teleport that cannot be
				// replayed is put on the live state now and also queued, so the next tick records
				// it and marks the teleport for the motor; a soft one is only queued.
				if (t.tick() != 0 && insertAt(t.tick(), t, world)) {
					DebugStats.inc("movement.teleportsReplayed");
					if (t.handled() && !t.soft()) handledTeleport = true;
					return Outcome.REPLAYED;
				}
				if (!t.soft()) applyEvent(state, t);
				pending.add(t);
				return Outcome.PENDING;
			}
			default -> {
				final long tick = eventTick(event);
				if (tick != 0 && insertAt(tick, event, world)) return Outcome.REPLAYED;
				pending.add(event);
				return Outcome.PENDING;
			}
		}
	}

	/**
	 * Read-and-reset: only the first call after a handled hard teleport returns true.
	 */
	public boolean takeHandledTeleport() {
		final boolean handled = handledTeleport;
		handledTeleport = false;
		return handled;
	}

	/**
	 * Event types without a tick map to 0, which makes receive queue them rather than replay them.
	 */
	private static long eventTick(final MotorEvent event) {
		return switch (event) {
			case MotorEvent.Motion m -> m.tick();
			case MotorEvent.Attributes a -> a.tick();
			case MotorEvent.Effect e -> e.tick();
			case MotorEvent.ActorFlags f -> f.tick();
			case MotorEvent.MovementEffect m -> m.tick();
			case MotorEvent.Teleport t -> t.tick();
			default -> 0;
		};
	}

	/**
	 * Needs the stamped tick's entry and at least one later entry. The event joins the first later
	 * entry, so it acts on the following tick. For example, with stamp 10 and history 8 to 12, the
	 * event goes into entry 11, and entries 11 and 12 are re-simulated from entry 10's after
	 * state. When it returns false, the caller queues the event instead.
	 */
	private boolean insertAt(final long tick, final MotorEvent event, final MotorWorld world) {
		if (world == null) return false;
		final MotorHistory.Entry at = history.get(tick);
		if (at == null) return false;
		final List<MotorHistory.Entry> later = history.after(tick);
		if (later.isEmpty()) return false;
		later.getFirst().events.add(event);
		replayFrom(at.after.copy(), later, world);
		DebugStats.inc("movement.historyApplied");
		return true;
	}

	// Authoritative correction: move our state there and re-simulate the ticks after it.
	private void correct(final MotorEvent.Correction c, final MotorWorld world) {
		corrections++;
		DebugStats.inc("movement.corrections");
		// Without a world or a history entry for the tick, the correction lands directly on the
		// live state and nothing is replayed.
		final MotorHistory.Entry at = world == null ? null : history.get(c.tick());
		if (at == null) {
			placeCorrected(state, c);
			DebugStats.inc("movement.correctionsImmediate");
			return;
		}
		final String note = correctionNote(c, at.after, history.latestTick() - c.tick());
		DebugStats.note("movement.lastCorrection", note);
		if (recentCorrections.size() == RECENT) recentCorrections.removeFirst();
		recentCorrections.addLast(note);
		DebugStats.note("movement.recentCorrections", String.join(" | ", recentCorrections));
		final MotorState corrected = at.after.copy();
		placeCorrected(corrected, c);
		// A separate copy is stored because replayFrom keeps mutating the corrected state.
		at.after = corrected.copy();
		replayFrom(corrected, history.after(c.tick()), world);
	}

	/**
	 * Every delta is server minus ours; a server x of 10.05 against ours at 10.0 prints dx=0.0500.
	 * The behind value counts the recorded ticks after the corrected one.
	 */
	static String correctionNote(
			final MotorEvent.Correction c,
			final MotorState ours,
			final long behind) {
		return String.format(Locale.ROOT,
				"tick=%d behind=%d dx=%.4f dy=%.4f dz=%.4f dvx=%.4f dvy=%.4f dvz=%.4f ground=%s/%s",
				c.tick(), behind,
				c.x() - ours.x, c.y() - ours.y, c.z() - ours.z,
				c.deltaX() - ours.velocity.x, c.deltaY() - ours.velocity.y,
				c.deltaZ() - ours.velocity.z, ours.onGround, c.onGround());
	}

	private static void placeCorrected(final MotorState target, final MotorEvent.Correction c) {
		// Keep our own Y when it is within one float step of the corrected Y.
		final boolean sameEye = Math.abs(target.y - c.y()) <= Math.ulp(Math.abs(c.y()) + MotorController.EYE_OFFSET);
		target.setPosition(c.x(), sameEye ? target.y : c.y(), c.z());
		// Server velocity is clamped to ±100 per axis, and clearing lerpTicks cancels any
		// soft-teleport smoothing in progress.
		target.velocity = serverVelocity(c.deltaX(), c.deltaY(), c.deltaZ());
		target.onGround = c.onGround();
		target.lerpTicks = 0;
	}

	// Rewrites each entry's `after` while replaying; the live state only takes a finite result.
	private void replayFrom(final MotorState start, final List<MotorHistory.Entry> entries, final MotorWorld world) {
		// st is mutated in place, and each entry receives its own copy. When the end state is
		// non-finite, the rewritten history stays, but the live state is left unchanged.
		MotorState st = start;
		for (final MotorHistory.Entry entry : entries) {
			final int applied = applyAll(st, entry.events);
			// The teleport flag is recomputed because the entry's event list may now differ.
			entry.input.teleport = teleportTick(applied);
			motor.tick(st, entry.input, world, false, (applied & APPLIED_KNOCKBACK) != 0);
			entry.after = st.copy();
			replayedTicks++;
		}
		if (!finite(st)) {
			DebugStats.inc("movement.nonFinite");
			return;
		}
		state.copyFrom(st);
	}

	private static Vec3f serverVelocity(final float x, final float y, final float z) {
		return new Vec3f(
				bounded(x, MAX_SERVER_VELOCITY),
				bounded(y, MAX_SERVER_VELOCITY),
				bounded(z, MAX_SERVER_VELOCITY));
	}

	/**
	 * Clamps to the range 0 to 1024. Every caller checks isFinite first.
	 */
	private static float speedValue(final float value) {
		final float clamped = Math.max(0f, Math.min(MAX_SPEED_VALUE, value));
		if (clamped != value) DebugStats.inc("movement.serverValuesClamped");
		return clamped;
	}

	/**
	 * A NaN value passes through unchanged but is still counted, because NaN never equals itself.
	 */
	private static float bounded(final float value, final float bound) {
		final float clamped = Math.max(-bound, Math.min(bound, value));
		if (clamped != value) DebugStats.inc("movement.serverValuesClamped");
		return clamped;
	}

	private static int applyAll(final MotorState st, final List<MotorEvent> events) {
		int applied = 0;
		for (final MotorEvent event : events) applied |= applyEvent(st, event);
		return applied;
	}

	static int applyEvent(final MotorState st, final MotorEvent event) {
		switch (event) {
			case MotorEvent.Teleport t -> {
				// A soft teleport only schedules three ticks of smoothing toward the target and
				// reports no teleport flag.
				if (t.soft()) {
					st.lerpTicks = 3;
					st.lerpX = t.x();
					st.lerpY = t.y();
					st.lerpZ = t.z();
					return 0;
				}
				st.setPosition(t.x(), t.y(), t.z());
				st.velocity = Vec3f.zero();
				st.onGround = t.onGround();
				st.jumpDelay = 0;
				st.fallDistance = 0f;
				st.lerpTicks = 0;
				return APPLIED_TELEPORT | (t.handled() ? APPLIED_HANDLED_TELEPORT : 0);
			}
			case MotorEvent.Reset r -> {
				// Effects, attributes, abilities, gravity and immobility survive a reset, and both
				// pitch traces are seeded with the reset pitch.
				st.setPosition(r.x(), r.y(), r.z());
				st.velocity = Vec3f.zero();
				st.onGround = false;
				st.jumpDelay = 0;
				st.fallDistance = 0f;
				st.lerpTicks = 0;
				st.stuck = Vec3f.zero();
				st.gliding = false;
				st.swimming = false;
				st.sprinting = false;
				st.sneaking = false;
				st.crawling = false;
				st.flying = false;
				st.spinAttack = false;
				st.autoSpinTicks = 0;
				st.glideBoostTicks = 0;
				st.swimAmount = 0f;
				st.jumpedLastTick = false;
				st.forwardLastTick = false;
				st.sprintTapTicks = 0;
				st.sneakKeyLastTick = false;
				st.sprintStalled = false;
				st.pitchLastTick = r.pitch();
				st.pitchTwoTicksAgo = r.pitch();
				return 0;
			}
			case MotorEvent.Motion m -> {
				st.velocity = serverVelocity(m.x(), m.y(), m.z());
				return APPLIED_KNOCKBACK;
			}
			case MotorEvent.Attributes a -> {
				if (a.movement() != null && Float.isFinite(a.movement())) {
					// When the value already includes sprint, it is divided by 1.3 because speed()
					// multiplies by 1.3 while sprinting. For example, 0.13 stores 0.1 as the base.
					// Without an explicit flag, the current sprint state decides.
					final boolean includesSprint = a.sprintModifier() != null ? a.sprintModifier() : st.sprinting;
					final float movement = speedValue(a.movement());
					st.movementBase = includesSprint ? movement / 1.3f : movement;
				}
				if (a.underwater() != null && Float.isFinite(a.underwater()))
					st.underwaterSpeed = speedValue(a.underwater());
				if (a.lava() != null && Float.isFinite(a.lava()))
					st.lavaSpeed = speedValue(a.lava());
			}
			case MotorEvent.Effect e -> {
				// The amplifier is capped at 255. A negative duration becomes effectively endless;
				// otherwise one tick is added. Ids outside the table are ignored by MotorState.
				if (e.remove()) st.removeEffect(e.id());
				else st.setEffect(e.id(), Math.min(e.amplifier(), MAX_AMPLIFIER),
						e.duration() < 0 ? Integer.MAX_VALUE : e.duration() + 1);
			}
			case MotorEvent.ActorFlags f -> {
				if (f.sprinting() != null) st.sprinting = f.sprinting();
				if (f.gliding() != null) {
					st.gliding = f.gliding();
					if (!st.gliding) st.glideBoostTicks = 0;
				}
				if (f.immobile() != null) st.immobile = f.immobile();
				if (f.hasGravity() != null) st.hasGravity = f.hasGravity();
				if (f.sneaking() != null) st.sneaking = f.sneaking();
				if (f.swimming() != null) st.swimming = f.swimming();
				if (f.crawling() != null) st.crawling = f.crawling();
			}
			case MotorEvent.Abilities a -> {
				st.mayFly = a.mayFly();
				// Flying stays on without an explicit request only while mayFly holds; when mayFly
				// is false, flying turns off unless the event requests it.
				st.flying = a.flying() || (a.mayFly() && st.flying);
				st.noClip = a.noClip();
				if (Float.isFinite(a.flySpeed()))
					st.flySpeed = speedValue(a.flySpeed());
				if (Float.isFinite(a.verticalFlySpeed()))
					st.verticalFlySpeed = speedValue(a.verticalFlySpeed());
			}
			case MotorEvent.MovementEffect m -> {
				// Type 0 grants a glide boost of half the duration, and only while gliding, so 40
				// gives 20 ticks. Type 1 sets the dolphin surge. Other types change nothing.
				if (m.type() == 0)
					st.glideBoostTicks = st.gliding ? m.duration() / 2 : 0;
				else if (m.type() == 1)
					st.dolphinBoostTicks = m.duration();
			}
			default -> { }
		}
		return 0;
	}

	public int corrections() {
		return corrections;
	}

	public int replayedTicks() {
		return replayedTicks;
	}

	/**
	 * Queued events are dropped without being applied. Hard teleports that receive already placed
	 * on the state stay in effect.
	 */
	public void clearPending() {
		pending.clear();
	}
}
