package dev.talrorix.physics;

import java.util.Arrays;

/**
 * Everything the motor needs to carry from one tick to the next. Copyable, so a tick
 * can be re-simulated from any earlier state.
 */
public final class MotorState {

	/** Dense effect table slots. */
	public static final int EFFECT_SLOTS = 48;
	/**
	 * Effect IDs index the dense tables directly and must stay below EFFECT_SLOTS.
	 */
	public static final int EFFECT_SPEED = 1;
	public static final int EFFECT_SLOWNESS = 2;
	public static final int EFFECT_JUMP_BOOST = 8;
	public static final int EFFECT_BLINDNESS = 15;
	public static final int EFFECT_LEVITATION = 24;
	public static final int EFFECT_SLOW_FALLING = 27;
	public static final int EFFECT_WEAVING = 33;

	// position and velocity
	public float x, y, z;
	/**
	 * Vec3f fields are copied in copyFrom, so states kept in history never share a vector with the
	 * live state.
	 */
	public Vec3f velocity = Vec3f.zero();
	public boolean onGround;
	public boolean horizontalCollision;
	public boolean verticalCollision;
	public float fallDistance;
	/** The fall distance of the last landing. */
	public float lastLandingDistance;

	// shape and movement state
	public MotorPose pose = MotorPose.STANDING;
	public boolean sprinting, sneaking, swimming, gliding, crawling, spinAttack, usingItem;
	/** Ticks since the player last used an item. */
	public int sinceItemUse = 100;
	public boolean flying, mayFly, noClip;
	public float flySpeed = 0.05f, verticalFlySpeed = 1f;

	// attributes and effects
	public float movementBase = 0.1f, underwaterSpeed = 0.02f,
			lavaSpeed = 0.02f;
	public boolean hasGravity = true, immobile;
	/** Dense effect table indexed by the numeric effect ID. amplifier=-1 is empty. */
	public int[] effectAmplifier = new int[EFFECT_SLOTS];
	public int[] effectTicks = new int[EFFECT_SLOTS];

	// environment (local queries)
	public boolean touchingWater, touchingLava, submergedInWater;
	public float swimAmount;
	/** Input and rotation traces from the previous movement tick. */
	public boolean jumpedLastTick;
	public float pitchLastTick, pitchTwoTicksAgo;
	public boolean forwardLastTick;
	/** Ticks since the forward double-tap that may enable sprint, or 0 when expired. */
	public int sprintTapTicks;
	/** Sneak key state from the previous movement calculation. */
	public boolean sneakKeyLastTick;
	/** Sprint was requested but was not fully applied this tick. */
	public boolean sprintStalled;
	/** The player is in powder snow now, and was on the previous tick. */
	public boolean inPowderSnow, wasInPowderSnow;
	public boolean steppingOnHoney;
	/** An x/y/z velocity scale for the next movement tick. */
	public Vec3f stuck = Vec3f.zero();

	// scheduled input and effects
	public int jumpDelay;
	public int glideBoostTicks;
	/** Ticks of riptide thrust and spin left while airborne, or 0 outside a riptide spin. */
	public int autoSpinTicks;
	/** The riptide level the current spin's thrust uses. */
	public float riptideStrength;
	/** The auto-spin is to stop on the next movement tick. */
	public boolean spinStopPending;
	/** Ticks of dolphin's grace surge left, or 0 when expired. */
	public int dolphinBoostTicks;
	/**
	 * Checked by isInLava, where values of 1 or less ignore lava contact.
	 */
	public long ticks;

	// teleport smoothing
	public int lerpTicks;
	public float lerpX, lerpY, lerpZ;

	public MotorState() {
		// -1 marks an empty slot because amplifier 0 is a real level-I effect.
		Arrays.fill(effectAmplifier, -1);
	}

	public Box box() {
		return pose.boxAt(x, y, z);
	}

	public float speed() {
		// The 1.3 factor must match the division applied to server movement values that include
		// sprint.
		return sprinting ? movementBase * 1.3f : movementBase;
	}

	public boolean hasEffect(final int id) {
		// An ID out of range reads as absent instead of throwing.
		return id >= 0 && id < EFFECT_SLOTS && effectAmplifier[id] >= 0;
	}

	public int amplifier(final int id) {
		return hasEffect(id) ? effectAmplifier[id] : -1;
	}

	public void setEffect(final int id, final int amplifier, final int ticks) {
		// IDs out of range are silently ignored.
		if (id < 0 || id >= EFFECT_SLOTS) return;
		effectAmplifier[id] = amplifier;
		effectTicks[id] = ticks;
	}

	public void removeEffect(final int id) {
		if (id < 0 || id >= EFFECT_SLOTS) return;
		effectAmplifier[id] = -1;
		effectTicks[id] = 0;
	}

	/** Touching lava counts only after the first tick. */
	public boolean isInLava() {
		return ticks > 1L && touchingLava;
	}

	public float eyeY() {
		return y + pose.eyeHeight;
	}

	public void setPosition(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public MotorState copy() {
		final MotorState c = new MotorState();
		c.copyFrom(this);
		return c;
	}

	/**
	 * Every field must be listed here. A field left out is lost on rollback and replay. The arrays
	 * are cloned so copies stay independent.
	 */
	public void copyFrom(final MotorState o) {
		x = o.x;
		y = o.y;
		z = o.z;
		velocity = o.velocity.copy();
		onGround = o.onGround;
		horizontalCollision = o.horizontalCollision;
		verticalCollision = o.verticalCollision;
		fallDistance = o.fallDistance;
		lastLandingDistance = o.lastLandingDistance;
		pose = o.pose;
		sprinting = o.sprinting;
		sneaking = o.sneaking;
		swimming = o.swimming;
		gliding = o.gliding;
		crawling = o.crawling;
		spinAttack = o.spinAttack;
		usingItem = o.usingItem;
		sinceItemUse = o.sinceItemUse;
		flying = o.flying;
		mayFly = o.mayFly;
		noClip = o.noClip;
		flySpeed = o.flySpeed;
		verticalFlySpeed = o.verticalFlySpeed;
		movementBase = o.movementBase;
		underwaterSpeed = o.underwaterSpeed;
		lavaSpeed = o.lavaSpeed;
		hasGravity = o.hasGravity;
		immobile = o.immobile;
		effectAmplifier = o.effectAmplifier.clone();
		effectTicks = o.effectTicks.clone();
		touchingWater = o.touchingWater;
		touchingLava = o.touchingLava;
		submergedInWater = o.submergedInWater;
		swimAmount = o.swimAmount;
		jumpedLastTick = o.jumpedLastTick;
		pitchLastTick = o.pitchLastTick;
		pitchTwoTicksAgo = o.pitchTwoTicksAgo;
		forwardLastTick = o.forwardLastTick;
		sprintTapTicks = o.sprintTapTicks;
		sneakKeyLastTick = o.sneakKeyLastTick;
		sprintStalled = o.sprintStalled;
		inPowderSnow = o.inPowderSnow;
		wasInPowderSnow = o.wasInPowderSnow;
		steppingOnHoney = o.steppingOnHoney;
		stuck = o.stuck.copy();
		jumpDelay = o.jumpDelay;
		glideBoostTicks = o.glideBoostTicks;
		autoSpinTicks = o.autoSpinTicks;
		riptideStrength = o.riptideStrength;
		spinStopPending = o.spinStopPending;
		dolphinBoostTicks = o.dolphinBoostTicks;
		ticks = o.ticks;
		lerpTicks = o.lerpTicks;
		lerpX = o.lerpX;
		lerpY = o.lerpY;
		lerpZ = o.lerpZ;
	}
}
