package dev.talrorix.physics;

import dev.talrorix.TalrorixConfig;

import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/**
 * Simulates Bedrock player movement one tick at a time against a {@link MotorState}.
 *
 * <p>Each tick runs: base tick (fluid contact), sprint/swim decisions, pose, riptide,
 * the AI move, pose again, and the post-tick clears.
 */
public final class BedrockMotor {

    public static final float GRAVITY = 0.08F;
    public static final float JUMP_POWER = 0.42F;
    public static final int JUMP_DELAY = 10;

    static final float BED_BOUNCE = 0.75F;
    static final float CLIMB_SPEED = 0.2F;
    static final float BOUNCE_MIN = 0.08F;
    static final float SCAFFOLDING_CLIMB = 0.15F;
    static final float GROUND_KEEP_EPSILON = 1.0E-5F;
    // Ticks since the last item use after which sprinting may start again.
    static final int SPRINT_AFTER_USE_TICKS = 2;
    /** Squared horizontal speed a player must have before sprinting may start. */
    private static final float SPRINT_MOTION_SQUARED = 1.0E-6F;
    /** Upward look component at which a swimmer whose eye is out of water stops swimming. */
    static final float BREACH_LOOK = 0.5412F;
    static final float LAVA_PUSH = 0.0035F;

    /** Looking up less than this lets a submerged player start swimming. */
    static final float SWIM_LOOK_UP = 0.15F;
    /** Height above the standing box checked for water when starting to swim. */
    static final float SWIM_TRIGGER_ABOVE = 0.1F;
    /** Per-tick change of the swim amount. */
    static final float SWIM_AMOUNT_STEP = 0.1F;
    /** Vertical shrink of the water contact box. */
    static final float WATER_CONTACT_SHRINK = 0.401F;
    /** Horizontal shrink of the water contact box. */
    static final float WATER_CONTACT_SIDE = 0.001F;
    /** Vertical shrink of the lava contact box. */
    static final float LAVA_CONTACT_SHRINK = 0.4F;
    /** Horizontal shrink of the lava contact box. */
    static final float LAVA_CONTACT_SIDE = 0.1F;
    /** Movement along the main axis below which a move counts as stalled. */
    private static final float SPRINT_STALL = 5.0E-5F;

    // per-tick context, cleared at the end of each tick
    private MotorWorld world;
    private MotorState s;
    private MotorInput in;
    private boolean live;
    private Collider collider;

    /** The movement input of this tick, after diagonal normalisation and slowdowns. */
    private Vec3f input = Vec3f.zero();
    /**
     * True when velocity was set from outside this tick, which suppresses the climb overrides.
     */
    private boolean knockback;

    // start-of-tick snapshots
    private boolean swimmingAtStart;
    private boolean movingAtStart;
    private boolean jumpedBefore;
    private boolean sneakingAtStart;
    private boolean crawlingAtStart;
    private boolean glideStoppedByEdge;
    private boolean touchingWaterBefore;
    private float swimTriggerPitch;

    // config, re-read every tick
    private boolean oomphBedBounce;
    private boolean sprintNeedsMotion;

    /**
     * Run one tick against {@code state}, which is mutated in place. When
     * {@code live}, input edges are decided here and recorded into
     * {@link MotorInput#edges}; otherwise the edges already in the input are replayed.
     *
     * @param state movement state to advance
     * @param input the player's input for this tick
     * @param world world geometry and block lookup
     * @param live true when edges are decided by the motor itself
     * @param knockbackApplied whether velocity was applied from outside this tick
     */
    public void tick(MotorState state, MotorInput input, MotorWorld world,
                     boolean live, boolean knockbackApplied) {
        this.s = state;
        this.in = input;
        this.world = world;
        this.live = live;
        this.knockback = knockbackApplied;
        var cfg = TalrorixConfig.get();
        float stepHeight = cfg.movementStepHeight;
        // The negated comparisons also reject NaN. Any step height outside (0, 1] falls back to
        // 0.6.
        if (!(stepHeight > 0.0F) || !(stepHeight <= 1.0F)) {
            stepHeight = 0.6F;
        }
        this.oomphBedBounce = cfg.movementOomphBedBounce;
        this.sprintNeedsMotion = !cfg.movementSprintAtOnce;
        this.collider = new Collider(world, state, input.sneakHeld, input.leatherBoots, stepHeight);

        // The finally block drops the per-tick references even when a tick throws, so the motor
        // holds no world or state between ticks.
        try {
            if (live) {
                // Edges are decided fresh every live tick.
                input.edges.clear();
            }
            // Read before step(), because step() may end the spin attack. The stop edge below
            // needs to know one was running.
            boolean riptiding = state.spinAttack;
            step();
            // A spin attack that ended this tick gets its stop edge.
            if (live && (riptiding || this.in.has(PlayerAuthInputData.START_SPIN_ATTACK))
                    && !state.spinAttack) {
                edge(PlayerAuthInputData.STOP_SPIN_ATTACK);
            }
        } finally {
            this.world = null;
            this.s = null;
            this.in = null;
            this.collider = null;
        }
    }

    private void step() {
        s.ticks++;

        tickEffects();

        s.usingItem = in.usingItem;
        // The counter stops at 100 so it cannot overflow while no item is used. Sprinting may
        // resume once it exceeds SPRINT_AFTER_USE_TICKS.
        s.sinceItemUse = in.usingItem ? 0 : Math.min(s.sinceItemUse + 1, 100);

        // A frozen player does not move at all.
        if (in.frozen) {
            s.velocity = Vec3f.zero();
            return;
        }

        this.swimmingAtStart = s.swimming;
        this.sneakingAtStart = s.sneaking;
        this.crawlingAtStart = s.crawling;
        this.touchingWaterBefore = s.touchingWater;
        // Sampled before any push or input changes velocity, so sprint starts judge last tick's
        // motion.
        this.movingAtStart = sprintMayStart();
        this.jumpedBefore = s.jumpedLastTick;
        // The swim trigger reads the pitch from two ticks ago.
        this.swimTriggerPitch = s.pitchTwoTicksAgo;
        s.pitchTwoTicksAgo = s.pitchLastTick;
        s.pitchLastTick = in.pitch;

        processInputData();

        s.jumpedLastTick = jumping();
        s.swimAmount = advanceSwimAmount(s.swimAmount, swimmingAtStart || crawlingAtStart);

        if (in.teleport) {
            s.jumpDelay = 0;
            s.fallDistance = 0.0F;
            teleportTick();
        } else if (s.lerpTicks > 0 && smoothTeleport()) {
            sprintAndSwim();
        } else if (s.immobile || !world.chunkLoaded(BedrockMath.floor(s.x), BedrockMath.floor(s.z))) {
            // An immobile player, or one standing in an unloaded chunk, does not move.
            sprintAndSwim();
            s.velocity = Vec3f.zero();
        } else if (s.noClip) {
            sprintAndSwim();
            travelNoClip();
        } else {
            baseTick();

            sprintAndSwim();

            updatePose();

            riptide();

            aiStep();

            updatePose();

            postTick();
        }
    }

    /**
     * Moves a share of the way towards the lerp target. Returns false when the last
     * lerp tick snapped the player onto the target and the normal tick should run.
     */
    private boolean smoothTeleport() {
        s.jumpDelay = 0;
        if (s.lerpTicks == 1) {
            // The last lerp tick writes the target exactly instead of adding the remaining share,
            // so no float residue is left.
            s.setPosition(s.lerpX, s.lerpY, s.lerpZ);
            s.lerpTicks = 0;
            return false;
        }
        // With lerpTicks 3 the player moves 1/3 of the gap, then 1/2 of what remains, then snaps.
        // This gives equal steps towards a fixed target.
        float share = 1.0F / s.lerpTicks;
        s.x += (s.lerpX - s.x) * share;
        s.y += (s.lerpY - s.y) * share;
        s.z += (s.lerpZ - s.z) * share;
        s.lerpTicks--;
        return true;
    }

    /** The reduced tick run on a teleport: fluids, sprint/swim, jump and climb only. */
    private void teleportTick() {
        baseTick();
        sprintAndSwim();

        if (s.touchingWater && s.sneaking) {
            s.velocity.y -= 0.04F;
        }

        jump();

        boolean climbs = onClimbable() && !BedrockBlocks.isScaffolding(inBlock())
                || walkablePowderSnow();
        boolean climbing = in.jumpHeld
                ? !s.isInLava()
                : s.horizontalCollision && !inLiquid();
        if (!this.knockback && climbing && climbs) {
            s.velocity.y = CLIMB_SPEED;
        }

        applyEffectsFromBlocks();
    }

    /** Moves the swim amount one step towards 1 while swimming, towards 0 otherwise. */
    static float advanceSwimAmount(float swimAmount, boolean pastStartOfTick) {
        // The result is clamped to [0, 1]. For example, 0.95 rising gives 1.0, and 0.05 falling
        // gives 0.
        return Math.max(0.0F, Math.min(1.0F,
                swimAmount + (pastStartOfTick ? SWIM_AMOUNT_STEP : -SWIM_AMOUNT_STEP)));
    }

    // Counts down active effects and removes the expired ones.
    private void tickEffects() {
        for (int id = 0; id < MotorState.EFFECT_SLOTS; id++) {
            // A negative amplifier marks an absent effect. Ids run 0 to 47.
            if (s.effectAmplifier[id] < 0) {
                continue;
            }
            if (s.effectTicks[id] > 0) {
                s.effectTicks[id]--;
            }
            // An effect with 1 tick left counts down to 0 and is removed in the same tick. One
            // already at 0 is removed without counting.
            if (s.effectTicks[id] == 0) {
                s.removeEffect(id);
            }
        }
    }

    private void edge(PlayerAuthInputData flag) {
        in.edges.add(flag);
    }

    /** Fold this tick's edges into state, deciding them first when live. */
    private void processInputData() {
        this.glideStoppedByEdge = false;
        if (live) {
            decideEdges();
        }
        for (PlayerAuthInputData flag : in.edges) {
            switch (flag) {
                case START_SNEAKING -> s.sneaking = true;
                case STOP_SNEAKING -> s.sneaking = false;
                case START_GLIDING -> s.gliding = in.elytra;
                case STOP_GLIDING -> {
                    // Remember a glide that was actually stopped; it blocks this tick's jump.
                    glideStoppedByEdge |= s.gliding;
                    s.gliding = false;
                    s.glideBoostTicks = 0;
                }
                case START_CRAWLING -> s.crawling = true;
                case STOP_CRAWLING -> s.crawling = false;
                // START_FLYING is ignored unless flight is allowed, but it never turns off flight
                // that is already on.
                case START_FLYING -> s.flying = s.mayFly || s.flying;
                case STOP_FLYING -> s.flying = false;
                case STOP_SPIN_ATTACK -> {
                    // The stop only acts while pending, that is, after the riptide hit a living
                    // entity. Velocity is reversed and cut to a fifth: (1, 0, 0) becomes (-0.2, 0,
                    // 0).
                    if (s.spinStopPending) {
                        stopRiptide();
                        s.velocity = s.velocity.multiply(-0.2F);
                    }
                }
                default -> {
                    // Other edges are consulted where the simulation needs them.
                }
            }
        }
        // A pending stop lasts exactly one tick. It is either consumed by the loop above or
        // dropped here.
        s.spinStopPending = false;
    }

    /** Decides the sprinting and swimming flags for this tick. */
    private void sprintAndSwim() {
        boolean forward = in.moveZ > 0.0F;
        boolean moving = in.moveX != 0.0F || in.moveZ != 0.0F;
        boolean possible = sprintMayStartAtAll();
        boolean tap = doubleTap() && possible;
        boolean blocked = sprintBlocked();
        boolean leftWater = s.swimming && !s.touchingWater;
        boolean sneakBlocks = sneakingAtStart && !s.touchingWater;
        if ((in.has(PlayerAuthInputData.START_SPRINTING) || tap) && forward && !blocked
                && !sneakBlocks) {
            if (possible) {
                s.sprinting = true;
            }
        }
        if (in.has(PlayerAuthInputData.STOP_SPRINTING) && sprintStopTakes(blocked, s.touchingWater)) {
            s.sprinting = false;
        }
        // These forced stops run last, so they override any start decided above in the same tick.
        if (blocked || leftWater || !in.enoughFood || !(forward || swimmingAtStart)) {
            s.sprinting = false;
        } else if (!s.sprinting && sprintMayStartNow(s.flying, s.sneaking)) {
            if (!sneakBlocks) {
                s.sprinting = true;
            }
        }
        if (live) {
            // The flag also counts a START edge that did not take, so the swim start below can
            // still fire on that tick.
            in.sprintFlag = s.sprinting || in.has(PlayerAuthInputData.START_SPRINTING);
        }
        if (!s.swimming && (in.sprintFlag || tap) && forward && !s.flying && swimMayStart()) {
            s.swimming = true;
        }
        // The stop checks run after the start, so a swim begun while already breaching or standing
        // still ends in the same tick.
        if (s.swimming && (leftWater || !moving || s.flying || breaching())) {
            s.swimming = false;
        }
    }

    /** Submerged, and either not looking up or with water above the standing box. */
    private boolean swimMayStart() {
        return s.touchingWater
                && s.submergedInWater
                && (BedrockMath.rotationVector(swimTriggerPitch, in.yaw).y < SWIM_LOOK_UP
                    || waterAt(s.x, s.y + (MotorPose.STANDING.height + SWIM_TRIGGER_ABOVE), s.z));
    }

    static final int DOUBLE_TAP_TICKS = 5;
    private static final float TAP_FORWARD = 0.3F;

    /** Detects a double tap of forward, which starts sprinting. */
    private boolean doubleTap() {
        boolean forward = in.moveZ * MotorPayloads.moveFactor(s, in) > TAP_FORWARD;
        boolean wadingShallow = s.touchingWater && !s.submergedInWater;
        boolean deepFromShallow = touchingWaterBefore && !s.submergedInWater;
        boolean grounded = (s.onGround || s.touchingWater)
                && !deepFromShallow
                && (!in.sneakHeld || s.submergedInWater);
        // Tapping sneak without moving forward closes the double-tap window.
        if (s.sneakKeyLastTick) {
            s.sprintTapTicks = 0;
        }
        // A second press counts only when forward went from released to pressed while the window
        // was still open.
        boolean approved = forward && !s.forwardLastTick
                && s.sprintTapTicks > 0 && grounded;
        // whether this forward press opens the window for a second tap
        boolean opensWindow =
                !s.horizontalCollision
                && !sneakingAtStart
                && !wadingShallow
                && !(jumping() && !s.onGround && s.forwardLastTick);
        // A qualifying press opens a 5-tick window. A blocked press, for example against a wall or
        // while wading shallow, closes it.
        if (forward) {
            s.sprintTapTicks = opensWindow ? DOUBLE_TAP_TICKS : 0;
        } else if (s.sprintTapTicks > 0) {
            s.sprintTapTicks--;
        }
        s.forwardLastTick = forward;
        // Only sneak held without forward input is remembered.
        s.sneakKeyLastTick = in.sneakHeld && in.moveZ <= 0.0F;
        return approved;
    }

    /** Looking up steeply with the swimming eye out of water. */
    private boolean breaching() {
        return BedrockMath.rotationVector(swimTriggerPitch, in.yaw).y >= BREACH_LOOK
                && !swimmerEyeInWater();
    }

    private boolean swimmerEyeInWater() {
        return waterAt(s.x, s.y + MotorPose.SWIMMING.eyeHeight, s.z);
    }

    /** In water, not swimming, and jumped last tick. */
    private boolean sprintBlocked() {
        return s.touchingWater && !swimmingAtStart && jumpedBefore;
    }

    /** Whether a stop-sprinting edge takes effect. */
    private boolean sprintStopTakes(boolean blocked, boolean inWater) {
        if (blocked || !in.enoughFood) {
            return true;
        }
        // A swimmer keeps sprinting.
        if (swimmingAtStart) {
            return false;
        }
        return in.moveZ <= 0.0F
               || (in.sneakHeld && !inWater)
               || in.usingItem
               || s.sprintStalled;
    }

    /** Enough food and no blindness (effect 15). */
    private boolean sprintMayStartAtAll() {
        return in.enoughFood && !s.hasEffect(MotorState.EFFECT_BLINDNESS);
    }

    private boolean sprintMayStartNow(boolean flying, boolean sneaking) {
        return sprintWanted(flying)
               && (!sneaking || flying)
               && sprintMayStartAtAll()
               && in.moveZ > 0.0F
               && movingAtStart
               && s.sinceItemUse > SPRINT_AFTER_USE_TICKS;
    }

    /** The sprint key is held, no item is in use, and sneaking does not end the sprint. */
    private boolean sprintWanted(boolean flying) {
        boolean sneakEndsSprint = in.sneakHeld && !flying
                && !swimmingAtStart && !s.gliding;
        return in.wantSprint && !in.usingItem && !sneakEndsSprint;
    }

    /** Derives this tick's start and stop edges from the input and current state. */
    private void decideEdges() {
        if (in.startGlide && in.elytra && !s.gliding && !s.flying && !s.onGround) {
            edge(PlayerAuthInputData.START_GLIDING);
        }
        // The checks below read the fly state after this tick's own fly edge.
        boolean flyAfter = s.flying;
        if (in.wantFly && !s.flying && s.mayFly) {
            edge(PlayerAuthInputData.START_FLYING); flyAfter = true;
        } else if (!in.wantFly && s.flying) {
            edge(PlayerAuthInputData.STOP_FLYING); flyAfter = false;
        }
        // Sneaking is never requested while flying, because sneak then means descend.
        boolean sneak = in.sneakHeld && !flyAfter;
        boolean forward = in.moveZ > 0.0F;
        // Water contact is measured fresh from the current box. baseTick has not run yet this
        // tick, so s.touchingWater still holds last tick's value.
        boolean inWater = touching(BedrockBlocks.WATER);
        boolean sprintAfter = s.sprinting;

        if (sprintMayStartNow(flyAfter, sneak) && !s.sprinting) {
            edge(PlayerAuthInputData.START_SPRINTING);
            sprintAfter = true;
        } else if ((!sprintWanted(flyAfter) || !in.enoughFood)
                   && s.sprinting
                   && sprintStopTakes(inWater && !s.swimming && jumpedBefore, inWater)) {
            edge(PlayerAuthInputData.STOP_SPRINTING);
            sprintAfter = false;
        }

        if (sneak != s.sneaking) {
            edge(sneak
                    ? PlayerAuthInputData.START_SNEAKING
                    : PlayerAuthInputData.STOP_SNEAKING);
        }

        if (!s.swimming && sprintAfter && forward && !flyAfter
                && s.touchingWater && s.submergedInWater) {
            edge(PlayerAuthInputData.START_SWIMMING);
        } else if (s.swimming && ((in.moveX == 0.0F && in.moveZ == 0.0F) || flyAfter)) {
            edge(PlayerAuthInputData.STOP_SWIMMING);
        }

        // Being in the swimming pose out of water without swimming means the player is crawling.
        boolean crawl = s.pose == MotorPose.SWIMMING && !s.swimming && !s.touchingWater;
        if (crawl != s.crawling) {
            edge(crawl ? PlayerAuthInputData.START_CRAWLING : PlayerAuthInputData.STOP_CRAWLING);
        }

        // riptide trigger and its pending stop
        if (s.spinStopPending) {
            edge(PlayerAuthInputData.STOP_SPIN_ATTACK);
        }
        if (in.riptide && in.riptideStrength > 0.0F) {
            edge(PlayerAuthInputData.START_SPIN_ATTACK);
        }
    }

    private boolean sprintMayStart() {
        // The threshold 1e-6 is a squared value, so it means a horizontal speed above 0.001 blocks
        // per tick. With movementSprintAtOnce set, this check is skipped.
        return !sprintNeedsMotion || s.velocity.horizontalLengthSquared() > SPRINT_MOTION_SQUARED;
    }

    // Fluid detection and pushing; fluid kind 1 is water, 2 is lava.

    private void baseTick() {
        s.wasInPowderSnow = s.inPowderSnow;
        s.inPowderSnow = false;
        s.touchingWater = fluidPush(0.014F, BedrockBlocks.WATER);
        s.touchingLava = fluidPush(LAVA_PUSH, BedrockBlocks.LAVA);
        // Uses the pose from last tick. updatePose runs only after this.
        s.submergedInWater = eyeInWater(s.y + s.pose.eyeHeight);
    }

    /** Whether the eye is below the surface of the water in its block. */
    private boolean eyeInWater(float eyeY) {
        int bx = BedrockMath.floor(s.x);
        int by = BedrockMath.floor(eyeY);
        int bz = BedrockMath.floor(s.z);
        BlockState state = world.block(bx, by, bz);
        if (BedrockBlocks.fluidKind(state) != BedrockBlocks.WATER) {
            return false;
        }
        // getAmount is 8 for a full block, which gives level 0 and puts the surface at by + 1.
        // Amount 4 gives level 4 and a surface at by + 1 - 4/9 ≈ by + 0.556.
        int level = 8 - state.getFluidState().getAmount();
        return eyeY < by + 1.0F - (float) level / 9.0F;
    }

    private boolean waterAt(float x, float y, float z) {
        return BedrockBlocks.fluidKind(blockAt(x, y, z)) == BedrockBlocks.WATER;
    }

    private boolean touching(int kind) {
        return !regionUnloaded() && fluidIn(fluidContactBox(kind), kind);
    }

    private boolean fluidIn(Box box, int kind) {
        int x1 = BedrockMath.floor(box.maxX);
        int y1 = BedrockMath.floor(box.maxY);
        int z1 = BedrockMath.floor(box.maxZ);
        for (int x = BedrockMath.floor(box.minX); x <= x1; x++) {
            for (int y = BedrockMath.floor(box.minY); y <= y1; y++) {
                for (int z = BedrockMath.floor(box.minZ); z <= z1; z++) {
                    if (BedrockBlocks.fluidKind(world.block(x, y, z)) == kind) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether any chunk around the player's box, grown by one block, is unloaded. */
    private boolean regionUnloaded() {
        // The player box grows by one block so the fluid lookups near its faces never read an
        // unloaded chunk.
        Box box = s.box().expand(1.0F);
        int x0 = BedrockMath.floor(box.minX);
        int x1 = (int) Math.ceil(box.maxX);
        int z0 = BedrockMath.floor(box.minZ);
        int z1 = (int) Math.ceil(box.maxZ);
        for (int x = x0; x <= x1; x += 16) {
            for (int z = z0; z <= z1; z += 16) {
                if (!world.chunkLoaded(x, z)) {
                    return true;
                }
            }
        }
        // The 16-block stride can step past x1 or z1, so the far corners are checked on their own.
        return !world.chunkLoaded(x1, z1) || !world.chunkLoaded(x0, z1)
                || !world.chunkLoaded(x1, z0);
    }

    /**
     * Pushes the player along the summed flow of every fluid block of this kind
     * in the contact box, and returns whether any such block was found.
     */
    private boolean fluidPush(float speed, int kind) {
        if (regionUnloaded()) {
            return false;
        }
        Box box = fluidContactBox(kind);
        boolean on = false;
        Vec3f pushed = Vec3f.zero();
        int x0 = BedrockMath.floor(box.minX);
        int x1 = BedrockMath.floor(box.maxX);
        int y0 = BedrockMath.floor(box.minY);
        int y1 = BedrockMath.floor(box.maxY);
        int z0 = BedrockMath.floor(box.minZ);
        int z1 = BedrockMath.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockState state = world.block(x, y, z);
                    if (BedrockBlocks.fluidKind(state) != kind) {
                        continue;
                    }
                    on = true;
                    float height = BedrockBlocks.rawHeight(state);
                    pushed = pushed.add(BedrockBlocks.flow(world, kind, x, y, z, height,
                            s.fallDistance, in.leatherBoots));
                }
            }
        }
        float len = pushed.length();
        // Only the direction of the summed flow is used, so many fluid blocks push no harder than
        // one. If opposing flows cancel to zero length, nothing is added.
        if (len > 0.0F && speed > 0.0F) {
            // normalise and scale by speed
            s.velocity = s.velocity.add(pushed.multiply(speed / len));
        }
        return on;
    }

    /** The player's box shrunk by the fluid kind's contact margins. */
    private Box fluidContactBox(int kind) {
        Box box = s.box();
        float side = kind == BedrockBlocks.WATER
                ? WATER_CONTACT_SIDE : LAVA_CONTACT_SIDE;
        float shrink = kind == BedrockBlocks.WATER
                ? WATER_CONTACT_SHRINK : LAVA_CONTACT_SHRINK;
        float y0 = box.minY + shrink;
        float y1 = box.maxY - shrink;
        // With water's 0.401 margin, any box shorter than 0.802 inverts. For example, minY 0 and
        // maxY 0.6 would give y0 0.401 > y1 0.199, so both become 0.3.
        if (y0 > y1) {
            // A box too low for the shrink collapses onto its middle.
            y0 = y1 = (box.minY + box.maxY) * 0.5F;
        }
        return new Box(box.minX + side, y0, box.minZ + side,
                box.maxX - side, y1, box.maxZ - side);
    }

    // riptide

    private void riptide() {
        if (!in.has(PlayerAuthInputData.START_SPIN_ATTACK)) {
            return;
        }
        s.spinAttack = true;

        float strength = in.riptideStrength;
        float yaw = in.yaw;
        float pitch = in.pitch;
        // The look direction is degrees turned to radians. Dividing by its length makes the added
        // speed exactly the riptide strength.
        float dx = -BedrockMath.sin(yaw * 0.017453292F)
                * BedrockMath.cos(pitch * 0.017453292F);
        float dy = -BedrockMath.sin(pitch * 0.017453292F);
        float dz = BedrockMath.cos(yaw * 0.017453292F)
                * BedrockMath.cos(pitch * 0.017453292F);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        s.velocity = s.velocity.add(dx * (strength / len), dy * (strength / len), dz * (strength / len));

        s.autoSpinTicks = 20;
        s.riptideStrength = strength;
        if (s.onGround) {
            // The ground hop goes through the collider, not a direct position write.
            Vec3f hop = collider.collide(new Vec3f(0.0F, 1.1999999F, 0.0F));
            s.x += hop.x;
            s.y += hop.y;
            s.z += hop.z;
        }
    }

    private void stopRiptide() {
        s.spinStopPending = false;
        s.autoSpinTicks = 0;
        s.spinAttack = false;
        s.riptideStrength = 0.0F;
    }

    private void aiStep() {
        // sinking while sneaking in water
        if (s.touchingWater && s.sneaking) {
            s.velocity.y -= 0.04F;
        }
        // vertical flight from jump and sneak
        if (s.flying) {
            int vertical = (in.jumpHeld ? 1 : 0) - (in.sneakHeld ? 1 : 0);
            if (vertical != 0) {
                s.velocity.y += vertical * s.flySpeed * 3.0F * s.verticalFlySpeed;
            }
        }
        // Tiny leftover velocity components are zeroed so they do not linger as endless drift.
        if (Math.abs(s.velocity.x) < 1.0E-8) s.velocity.x = 0.0F;
        if (Math.abs(s.velocity.y) < 1.0E-8) s.velocity.y = 0.0F;
        if (Math.abs(s.velocity.z) < 1.0E-8) s.velocity.z = 0.0F;

        applyInput();
        jump();

        // Gliding stops on the ground, with levitation (effect 24), or on a climbable.
        if (s.gliding && (s.onGround || s.hasEffect(MotorState.EFFECT_LEVITATION) || onClimbable())) {
            if (live) {
                edge(PlayerAuthInputData.STOP_GLIDING);
            }
            s.gliding = false;
            s.glideBoostTicks = 0;
        }

        Box beforeTravel = s.box();
        travel();
        applyEffectsFromBlocks();

        // auto-spin continuation: hitting an entity queues the stop, a wall ends it
        if (s.autoSpinTicks > 0) {
            s.autoSpinTicks--;
            // The union of the boxes before and after covers the whole path swept this tick, so
            // fast spins still detect an entity.
            if (world.livingEntityIn(beforeTravel.union(s.box()))) {
                s.spinStopPending = true;
            } else if (s.horizontalCollision) {
                stopRiptide();
            }
            // Riptide ends after 20 ticks at most, even if nothing was hit.
            if (s.autoSpinTicks <= 0) {
                stopRiptide();
            }
        }
    }

    /** Builds this tick's movement input from the move axes. */
    private void applyInput() {
        float x = BedrockMath.sign(in.moveX);
        float z = BedrockMath.sign(in.moveZ);
        // normalise diagonal input
        if (x != 0.0F && z != 0.0F) {
            // Scaling by 1/√2 keeps diagonal input at length 1, the same as straight input.
            x *= 0.70710677F;
            z *= 0.70710677F;
        }
        Vec3f v = new Vec3f(x, 0.0F, z).multiply(0.98F);
        // A STOP edge still counts as sneaking or crawling, so the tick on which the key is
        // released keeps the slowdown.
        boolean sneaking = s.sneaking || in.has(PlayerAuthInputData.STOP_SNEAKING);
        boolean crawling = s.crawling || in.has(PlayerAuthInputData.STOP_CRAWLING);
        // sneak and crawl slowdown, except when gliding, in a fluid or flying
        if ((sneaking || crawling) && !s.gliding && !s.isInLava() && !s.touchingWater && !s.flying) {
            v = v.multiply(0.3F);
        }
        if (s.usingItem) {
            v = v.multiply(0.122499995F);
        }
        this.input = v;
    }

    private boolean jumping() {
        return in.jumpHeld || in.has(PlayerAuthInputData.START_JUMPING);
    }

    private boolean inLiquid() {
        return s.touchingWater || s.isInLava();
    }

    /** Rises in a liquid, unless mid swim transition or swimming with the eye out of water. */
    private void liquidJump() {
        // Rising stops while the swim amount is between 0 and 1, and when a swimmer's eye has left
        // the water.
        if (swimTransition() || (s.swimming && !swimmerEyeInWater())) {
            s.velocity.y = 0.0F;
        } else {
            s.velocity.y += 0.04F;
        }
    }

    private boolean swimTransition() {
        return s.swimAmount > 0.0F && s.swimAmount < 1.0F;
    }

    /** Whether the swimming eye is in neither a liquid nor a bubble column. */
    private boolean swimmerEyeOutOfFluid() {
        Block block = blockAt(s.x, s.y + MotorPose.SWIMMING.eyeHeight, s.z).getBlock();
        return !(block instanceof LiquidBlock) && !(block instanceof BubbleColumnBlock);
    }

    private void jump() {
        if (s.jumpDelay > 0) {
            s.jumpDelay--;
        }
        // Releasing jump clears the delay, so the next press can jump at once. Holding jump
        // repeats only every JUMP_DELAY ticks.
        if (!jumping() || s.flying) {
            s.jumpDelay = 0;
            return;
        }
        // a liquid jump takes precedence over a ground jump
        if (inLiquid()) {
            liquidJump();
            return;
        }
        if (s.onGround && !swimTransition()) {
            // Live ticks judge the held key and record START_JUMPING. Replay also accepts that
            // recorded edge.
            boolean held = live
                ? in.jumpHeld
                : in.jumpHeld || in.has(PlayerAuthInputData.START_JUMPING);
            // A glide stopped by an edge this tick blocks the jump on that same tick.
            if (held && s.jumpDelay == 0 && !s.gliding && !glideStoppedByEdge) {
                if (live) {
                    edge(PlayerAuthInputData.START_JUMPING);
                }
                s.velocity = jumpFromGround(s.velocity);
                s.jumpDelay = JUMP_DELAY;
            }
        }
    }

    private Vec3f jumpFromGround(Vec3f v) {
        float power = jumpPower();
        // A block jump factor near zero means no jump at all, and the delay is not set.
        if (power <= 1.0E-5F) {
            return v;
        }
        // a player already rising faster than the jump keeps that speed
        Vec3f out = new Vec3f(v.x, Math.max(power, v.y), v.z);
        if (s.sprinting) {
            float yaw = in.yaw * 0.017453292F;
            // A sprint jump adds 0.2 blocks per tick forward along the yaw.
            out = out.add(-BedrockMath.sin(yaw) * 0.2F, 0.0F, BedrockMath.cos(yaw) * 0.2F);
        }
        return out;
    }

    /** Jump power with the block factor and jump boost (effect 8). */
    private float jumpPower() {
        // Amplifier 0 adds 0.1, so a plain jump rises at 0.42 + 0.1 = 0.52.
        float boost = s.hasEffect(MotorState.EFFECT_JUMP_BOOST)
                ? 0.1F * (s.amplifier(MotorState.EFFECT_JUMP_BOOST) + 1.0F) : 0.0F;
        return JUMP_POWER * blockJumpFactor() + boost;
    }

    /** The jump factor of the block at the feet, or of the one below if that is neutral. */
    private float blockJumpFactor() {
        float mine = BedrockBlocks.jumpFactor(blockAt(s.x, s.y, s.z));
        float under = BedrockBlocks.jumpFactor(blockAt(s.x, s.y - 0.1F, s.z));
        // A factor of 1.0 at the feet counts as neutral, so the block 0.1 below decides.
        return mine == 1.0F ? under : mine;
    }

    private BlockState blockAt(float x, float y, float z) {
        return world.block(BedrockMath.floor(x), BedrockMath.floor(y), BedrockMath.floor(z));
    }

    private BlockState inBlock() {
        return blockAt(s.x, s.y, s.z);
    }

    private boolean onClimbable() {
        int x = BedrockMath.floor(s.x);
        int y = BedrockMath.floor(s.y);
        int z = BedrockMath.floor(s.z);
        return BedrockBlocks.climbable(world, world.block(x, y, z), x, y, z);
    }

    /** Powder snow at the feet, with leather boots on. */
    private boolean walkablePowderSnow() {
        return inBlock().is(Blocks.POWDER_SNOW) && in.leatherBoots;
    }

    private float effectiveGravity(Vec3f v) {
        if (!s.hasGravity) {
            return 0.0F;
        }
        // slow falling (effect 27) limits gravity while falling
        return v.y < 0.0 && s.hasEffect(MotorState.EFFECT_SLOW_FALLING) ? Math.min(GRAVITY, 0.01F) : GRAVITY;
    }

    private Vec3f moveRelative(Vec3f v, float speed) {
        return v.add(BedrockMath.inputVector(input.x, input.y, input.z, speed, in.yaw));
    }

    private void travel() {
        if (s.swimming && !jumping()) {
            swimSteering();
        }
        if (s.flying) {
            travelFlying();
        } else if (s.isInLava() || s.touchingWater) {
            travelInFluid();
        } else if (s.gliding) {
            s.velocity = glide(s.velocity);
            move(s.velocity.copy());
        } else {
            travelInAir();
        }
    }

    /** Steers a swimmer's vertical speed towards the look direction. */
    private void swimSteering() {
        float lookY = BedrockMath.rotationVector(in.pitch, in.yaw).y;
        if (lookY > 0.0F && swimmerEyeOutOfFluid()) {
            s.velocity.y = 0.0F;
            return;
        }
        // Looking down steeply steers faster (0.085) than a shallow look (0.06). Vertical speed
        // closes that share of its gap to the look's vertical component each tick.
        float lift = lookY < -0.2 ? 0.085F : 0.06F;
        if (lookY <= 0.0 || BedrockBlocks.fluidKind(blockAt(s.x, s.y, s.z)) != BedrockBlocks.NO_FLUID) {
            s.velocity = s.velocity.add(0.0F, (lookY - s.velocity.y) * lift, 0.0F);
        }
    }

    private void travelInAir() {
        float friction = s.onGround ? BedrockBlocks.friction(blockAt(s.x, s.y - 0.1F, s.z)) : 1.0F;
        float speed;
        if (s.onGround) {
            // On a normal block with friction 0.6, 0.6³ = 0.216, so the factor is 1 and speed
            // equals s.speed(). Slippery blocks get less push.
            speed = s.speed() * (0.21600002F / (friction * friction * friction));
            speed *= BedrockBlocks.groundSpeedFactor(blockAt(s.x, s.y - 0.1F, s.z));
        } else {
            speed = s.sprinting ? 0.026F : 0.02F;
        }

        Vec3f v = moveRelative(s.velocity, speed);
        boolean climb = onClimbable();
        // Knockback keeps its vertical speed instead of being replaced by a climb.
        if (!knockback && in.jumpHeld && climb && BedrockBlocks.isScaffolding(inBlock())) {
            // Climbing scaffolding also restarts the jump delay.
            v.y = scaffoldingClimb();
        } else if ((s.horizontalCollision || in.jumpHeld) && (climb || walkablePowderSnow())) {
            v.y = knockback ? v.y : CLIMB_SPEED;
        }
        if (climb) {
            // Descent on a climbable is capped at 0.2 blocks per tick.
            float vy = Math.max(v.y, -0.2F);
            // sneaking on a climbable other than scaffolding stops descent
            if (vy < 0.0 && !BedrockBlocks.isScaffolding(inBlock()) && s.sneaking) {
                vy = 0.0F;
            }
            v = new Vec3f(v.x, vy, v.z);
        }

        s.velocity = v;
        move(s.velocity.copy());

        if (s.hasEffect(MotorState.EFFECT_LEVITATION)) {
            // levitation
            float target = 0.05F * (s.amplifier(MotorState.EFFECT_LEVITATION) + 1) - s.velocity.y;
            s.velocity.y += target * 0.2F;
        } else if (world.chunkLoaded(BedrockMath.floor(s.x), BedrockMath.floor(s.z))) {
            s.velocity.y -= effectiveGravity(s.velocity);
        } else {
            // no fall into an unloaded chunk
            s.velocity.y = 0.0F;
        }
        s.velocity.y *= 0.98F;

        // After gravity, pushing into a climbable wall forces the climb speed again.
        if (s.horizontalCollision && (onClimbable() || walkablePowderSnow())) {
            s.velocity.y = CLIMB_SPEED;
        }

        // Friction 0.6 gives a horizontal drag of 0.546 per tick on the ground. In the air
        // friction is 1, so drag is 0.91.
        float drag = friction * 0.91F;
        s.velocity = s.velocity.multiply(drag, 1.0F, drag);
    }

    private float scaffoldingClimb() {
        s.jumpDelay = JUMP_DELAY;
        return SCAFFOLDING_CLIMB;
    }

    private void travelFlying() {
        float originalY = s.velocity.y;
        float friction = s.onGround ? BedrockBlocks.friction(blockAt(s.x, s.y - 0.1F, s.z)) : 1.0F;
        float speed = s.onGround ? s.speed() * (0.21600002F / (friction * friction * friction))
                : (s.sprinting ? s.flySpeed * 2.0F : s.flySpeed);

        s.velocity = moveRelative(s.velocity, speed);
        move(s.velocity.copy());
        float drag = friction * 0.91F;
        // Vertical speed is taken from before the move and kept at 60%, so flight rise and fall
        // fade out.
        s.velocity = new Vec3f(s.velocity.x * drag, originalY * 0.6F, s.velocity.z * drag);
        if (input.horizontalLengthSquared() == 0.0F) {
            // no horizontal input stops horizontal flight at once
            s.velocity.x = 0.0F;
            s.velocity.z = 0.0F;
        }
        s.fallDistance = 0.0F;
    }

    /** Flight that passes through blocks. */
    private void travelNoClip() {
        s.flying = true;
        applyInput();
        int vertical = (in.jumpHeld ? 1 : 0) - (in.sneakHeld ? 1 : 0);
        // No-clip adds the jump or sneak rise directly, moves without collision and clears every
        // contact flag.
        float originalY = s.velocity.y + vertical * s.flySpeed * 3.0F * s.verticalFlySpeed;
        float speed = s.sprinting ? s.flySpeed * 2.0F : s.flySpeed;
        Vec3f v = moveRelative(new Vec3f(s.velocity.x, originalY, s.velocity.z), speed);
        s.x += v.x;
        s.y += v.y;
        s.z += v.z;
        s.onGround = false;
        s.horizontalCollision = false;
        s.verticalCollision = false;
        s.velocity = new Vec3f(v.x * 0.91F, originalY * 0.6F, v.z * 0.91F);
        if (input.horizontalLengthSquared() == 0.0F) {
            s.velocity.x = 0.0F;
            s.velocity.z = 0.0F;
        }
        s.fallDistance = 0.0F;
    }

    private void travelInFluid() {
        float startY = s.y;
        boolean water = s.touchingWater;
        s.velocity = moveRelative(s.velocity, water ? s.underwaterSpeed : s.lavaSpeed);

        if (water && !knockback && in.jumpHeld && onClimbable()) {
            s.velocity.y = BedrockBlocks.isScaffolding(inBlock()) ? scaffoldingClimb() : CLIMB_SPEED;
        }

        move(s.velocity.copy());
        float gravity = s.hasGravity ? GRAVITY : 0.0F;

        if (water) {
            // Sprinting keeps more horizontal speed in water, and a dolphin boost overrides both
            // values.
            float horizontalDrag = s.sprinting ? 0.9F : 0.8F;
            if (s.dolphinBoostTicks > 0) {
                horizontalDrag = 0.96F;
            }
            s.velocity = s.velocity.multiply(horizontalDrag, 0.8F, horizontalDrag);
            s.velocity = fluidFalling(gravity, s.velocity, true);
        } else {
            s.velocity = s.velocity.multiply(0.5F);
            if (gravity != 0.0) {
                // Lava sinks at a quarter of gravity: 0.08 / 4 = 0.02 blocks per tick.
                s.velocity = s.velocity.add(0.0F, -gravity / 4.0F, 0.0F);
            }
        }

        Vec3f v = s.velocity;
        // hop out of the fluid onto a ledge
        if (s.horizontalCollision && doesNotCollide(v.x, v.y + 0.6F - s.y + startY, v.z)) {
            s.velocity.y = 0.3F;
        }
    }

    /** Applies levitation, or the slow sink in a fluid unless swimming in water. */
    private Vec3f fluidFalling(float gravity, Vec3f motion, boolean swimming) {
        if (s.hasEffect(MotorState.EFFECT_LEVITATION)) {
            float step = motion.y + (0.05F * (s.amplifier(MotorState.EFFECT_LEVITATION) + 1) - motion.y) * 0.2F;
            return new Vec3f(motion.x, step, motion.z);
        }
        if (gravity == 0.0 || (swimming && s.swimming)) {
            return motion;
        }
        // The slow sink is gravity over 16, which is 0.005 blocks per tick. A water swimmer skips
        // it.
        return new Vec3f(motion.x, motion.y - gravity / 16.0F, motion.z);
    }

    /** Whether the offset box is free of collisions and of any fluid. */
    private boolean doesNotCollide(float dx, float dy, float dz) {
        Box box = s.box().offset(dx, dy, dz);
        return collider.noCollision(box) && !containsFluid(box);
    }

    private boolean containsFluid(Box box) {
        int x0 = BedrockMath.floor(box.minX);
        int x1 = (int) Math.ceil(box.maxX);
        int y0 = BedrockMath.floor(box.minY);
        int y1 = (int) Math.ceil(box.maxY);
        int z0 = BedrockMath.floor(box.minZ);
        int z1 = (int) Math.ceil(box.maxZ);
        // The upper bounds come from ceil and are exclusive. A face lying exactly on a block
        // boundary does not reach into the next block.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    if (BedrockBlocks.fluidKind(world.block(x, y, z)) != BedrockBlocks.NO_FLUID) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // elytra glide

    private Vec3f glide(Vec3f v) {
        float velX = v.x;
        float velY = v.y;
        float velZ = v.z;

        Vec3f look = BedrockMath.rotationVector(in.pitch, in.yaw);
        float pitchRadians = in.pitch * 0.017453292F;
        float viewHorizontal = look.horizontalLength();
        float viewLengthSq = look.lengthSquared();
        float horizontalSpeed = v.horizontalLength();
        float cosPitch = BedrockMath.cos(pitchRadians);
        // look comes from rotationVector, so its length times 2.5 is normally capped at 1, which
        // leaves lift ≈ cos²(pitch).
        float lift = cosPitch * (Math.min((float) Math.sqrt(viewLengthSq) * 2.5F, 1.0F) * cosPitch);
        float invViewHorizontal = 1.0F / viewHorizontal;

        // Gravity is scaled by how level the look is. Looking level gives lift 1, so velY drops by
        // 0.25 × 0.08 = 0.02. Looking straight down gives lift 0, so velY drops by the full 0.08.
        velY -= (0.75F * lift - 1.0F) * -effectiveGravity(v);
        if (velY < 0.0 && viewHorizontal > 0.0) {
            float pull = velY * -0.1F * lift;
            velZ += look.z * pull * invViewHorizontal;
            velY += pull;
            velX += look.x * pull * invViewHorizontal;
        }
        if (pitchRadians < 0.0) {
            float sinTerm = BedrockMath.sin(pitchRadians) * horizontalSpeed * -0.04F;
            velX -= sinTerm * look.x * invViewHorizontal;
            velY += sinTerm * 3.2F;
            velZ -= sinTerm * look.z * invViewHorizontal;
        }
        if (viewHorizontal > 0.0) {
            velX += (invViewHorizontal * look.x * horizontalSpeed - velX) * 0.1F;
            velZ += (invViewHorizontal * look.z * horizontalSpeed - velZ) * 0.1F;
        }
        if (s.glideBoostTicks > 0) {
            velX += look.x * 0.1F + (look.x * 1.5F - velX) * 0.5F;
            velY += look.y * 0.1F + (look.y * 1.5F - velY) * 0.5F;
            velZ += look.z * 0.1F + (look.z * 1.5F - velZ) * 0.5F;
        }
        return new Vec3f(velX * 0.99F, velY * 0.98F, velZ * 0.99F);
    }

    // Moves with collision. The stuck multiplier is consumed on use.

    private void move(Vec3f movement) {
        // The stuck multiplier from cobweb, powder snow or berry bush scales only this one move.
        // It also wipes the velocity, so nothing carries over once the player leaves the block.
        if (s.stuck.lengthSquared() > 1.0E-7) {
            movement = movement.multiply(s.stuck.x, s.stuck.y, s.stuck.z);
            s.stuck = Vec3f.zero();
            s.velocity = Vec3f.zero();
        }
        movement = Collider.bounded(movement);
        Vec3f backedOff = collider.maybeBackOffFromEdge(movement);
        // When the edge back-off shortened an axis, velocity follows, so the next tick does not
        // push off the edge again.
        if (backedOff.x != movement.x) s.velocity.x = backedOff.x;
        if (backedOff.z != movement.z) s.velocity.z = backedOff.z;
        movement = backedOff;

        Vec3f moved = collider.collide(movement);
        s.x += moved.x;
        s.y += moved.y;
        s.z += moved.z;

        boolean collidedX = !BedrockMath.equal(movement.x, moved.x);
        boolean collidedZ = !BedrockMath.equal(movement.z, moved.z);
        // stalled when the main axis of the requested move barely moved
        float requestedX = Math.abs(movement.x);
        float requestedZ = Math.abs(movement.z);
        // Only the dominant axis of the requested move is checked. A move with equal x and z never
        // counts as stalled. A stall lets a stop-sprinting edge take effect.
        s.sprintStalled = (requestedX > requestedZ && Math.abs(moved.x) < SPRINT_STALL)
                || (requestedZ > requestedX && Math.abs(moved.z) < SPRINT_STALL);

        boolean wasOnGround = s.onGround;
        s.horizontalCollision = collidedX || collidedZ;
        s.verticalCollision = !BedrockMath.equal(movement.y, moved.y);
        // On ground means either the downward move was cut short, or the player was already
        // grounded and asked for a vertical move no larger than 1e-5 that was not blocked.
        s.onGround = s.verticalCollision && movement.y < 0.0 || (wasOnGround && !s.verticalCollision
                && Math.abs(movement.y) <= GROUND_KEEP_EPSILON);

        if (moved.y < 0.0F && !s.touchingWater) {
            s.fallDistance -= moved.y;
        }
        if (s.onGround) {
            // keep the fall distance of the landing before clearing it
            s.lastLandingDistance = s.fallDistance;
            s.fallDistance = 0.0F;
        }

        // The block read is just over 0.2 below the feet, so thin blocks under the feet are found.
        BlockState landedOn = blockAt(s.x, s.y - 0.20001F, s.z);
        if (s.horizontalCollision) {
            s.velocity = new Vec3f(collidedX ? 0.0F : s.velocity.x, s.velocity.y, collidedZ ? 0.0F : s.velocity.z);
        }
        if (s.verticalCollision) {
            fallOn(landedOn, -moved.y);
        }
    }

    private void fallOn(BlockState block, float fell) {
        // Sneaking suppresses the bed bounce. A bed hit while moving up just stops vertically.
        if (block.getBlock() instanceof BedBlock && s.velocity.y < 0.0 && !s.sneaking) {
            if (oomphBedBounce) {
                // This option gives 66% of the downward speed back, capped at 1.
                s.velocity.y = Math.min(1.0F, -0.66F * s.velocity.y);
            } else {
                bounce(BED_BOUNCE, fell);
            }
        } else if (block.is(Blocks.SLIME_BLOCK)) {
            if (s.sneaking) {
                s.velocity.y = 0.0F;
            } else if (s.velocity.y < 0.0) {
                bounce(1.0F, fell);
            }
        } else {
            s.velocity.y = 0.0F;
        }
    }

    private void bounce(float factor, float fell) {
        float v = s.velocity.y;
        // Hits at 0.08 or slower just stop, so a player does not jitter on the bounce block.
        if (-v <= BOUNCE_MIN) {
            s.velocity.y = 0.0F;
            return;
        }
        // impact speed from the speed before the move plus the distance fallen
        float dist = Math.max(fell, 0.0F);
        float gravity = s.hasGravity ? GRAVITY : 0.0F;
        // Worked example: v = -0.5 after falling 1 block gives sqrt(0.25 + 0.16) ≈ 0.640. A bed
        // (factor 0.75) then gives 0.640 + 0.25 × (-0.5) ≈ 0.515. Slime (factor 1) keeps the full
        // 0.640.
        float impact = (float) Math.sqrt(v * v + 2.0F * gravity * dist);
        s.velocity.y = impact + (1.0F - factor) * v;
    }

    private void applyEffectsFromBlocks() {
        if (s.onGround) {
            BlockState on = blockAt(s.x, s.y - 0.2F, s.z);
            if (on.is(Blocks.SLIME_BLOCK) || on.is(Blocks.HONEY_BLOCK)) {
                float d = Math.abs(s.velocity.y);
                // Standing still on slime or honey gives 0.4 horizontal drag. This rises slightly
                // with vertical speed up to 0.1.
                if (d < 0.1 && !s.sneaking) {
                    float e = 0.4F + d * 0.2F;
                    s.velocity = s.velocity.multiply(e, 1.0F, e);
                }
            }
            s.steppingOnHoney = on.is(Blocks.HONEY_BLOCK);
        } else {
            s.steppingOnHoney = false;
        }

        Box box = s.box();
        // The box is shrunk by 0.001 so blocks that only touch a face are not counted as entered.
        int x0 = BedrockMath.floor(box.minX + 0.001);
        int y0 = BedrockMath.floor(box.minY + 0.001);
        int z0 = BedrockMath.floor(box.minZ + 0.001);
        int x1 = BedrockMath.floor(box.maxX - 0.001);
        int y1 = BedrockMath.floor(box.maxY - 0.001);
        int z1 = BedrockMath.floor(box.maxZ - 0.001);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    entityInside(world.block(x, y, z), x, y, z);
                }
            }
        }
    }

    private void entityInside(BlockState state, int x, int y, int z) {
        if (state.isAir()) {
            return;
        }
        // bubble column: inside the column, or at its top with air above
        if (state.getBlock() instanceof BubbleColumnBlock) {
            boolean drag = state.getValue(BubbleColumnBlock.DRAG_DOWN);
            Vec3f v = s.velocity;
            // The top of a bubble column, with air above, allows faster vertical speeds (up to 1.8
            // up or 0.9 down) than inside the column.
            if (world.block(x, y + 1, z).isAir()) {
                v.y = drag ? Math.max(-0.9F, v.y - 0.03F) : Math.min(1.8F, v.y + 0.1F);
            } else {
                v.y = drag ? Math.max(-0.3F, v.y - 0.03F) : Math.min(0.7F, v.y + 0.06F);
            }
        }

        // sliding down the side of a honey block
        if (state.is(Blocks.HONEY_BLOCK) && !s.steppingOnHoney) {
            s.velocity = s.velocity.multiply(0.4F, 1.0F, 0.4F);
            s.velocity.y = Math.max(-0.12F, s.velocity.y);
        }

        Vec3f multiplier = null;
        if (state.is(Blocks.SWEET_BERRY_BUSH)) {
            multiplier = new Vec3f(0.8F, 0.75F, 0.8F);
        } else if (state.is(Blocks.POWDER_SNOW)) {
            multiplier = new Vec3f(0.9F, 1.5F, 0.9F);
            s.inPowderSnow = true;
        } else if (state.is(Blocks.COBWEB)) {
            // weaving (effect 33) makes cobwebs less sticky
            multiplier = s.hasEffect(MotorState.EFFECT_WEAVING)
                    ? new Vec3f(0.5F, 0.25F, 0.5F) : new Vec3f(0.25F, 0.05F, 0.25F);
        }
        if (multiplier == null) {
            return;
        }
        // the strongest slowdown on each axis wins
        Vec3f stuck = s.stuck;
        // An all-zero stuck vector means none is set yet. Otherwise the smaller factor per axis is
        // kept, so cobweb inside berry bush stays at cobweb strength.
        if (!(Math.abs(stuck.x) >= 1.0E-7) && !(Math.abs(stuck.y) >= 1.0E-7) && !(Math.abs(stuck.z) >= 1.0E-7)) {
            s.stuck = multiplier;
        } else {
            s.stuck = new Vec3f(Math.min(stuck.x, multiplier.x), Math.min(stuck.y, multiplier.y),
                    Math.min(stuck.z, multiplier.z));
        }
    }

    private boolean canFit(MotorPose pose) {
        // The box is contracted by 1e-7 so a pose resting exactly against a surface still fits.
        return collider.noCollision(pose.boxAt(s.x, s.y, s.z).contract(1.0E-7F));
    }

    // Picks the wanted pose, falling back to crouching, then swimming, when it does not fit.

    private void updatePose() {
        // When even the swimming pose collides, the pose is left unchanged.
        if (!canFit(MotorPose.SWIMMING)) {
            return;
        }
        MotorPose desired;
        if (s.swimming) {
            desired = MotorPose.SWIMMING;
        } else if (s.gliding) {
            desired = MotorPose.GLIDING;
        } else if (s.spinAttack) {
            desired = MotorPose.SPIN_ATTACK;
        } else if (s.sneaking) {
            desired = MotorPose.CROUCHING;
        } else {
            desired = MotorPose.STANDING;
        }
        // A pose that does not fit falls back to crouching, then to swimming, which the check
        // above already showed fits.
        if (canFit(desired)) {
            s.pose = desired;
        } else if (canFit(MotorPose.CROUCHING)) {
            s.pose = MotorPose.CROUCHING;
        } else {
            s.pose = MotorPose.SWIMMING;
        }
    }

    // end-of-tick countdowns and fall distance resets

    private void postTick() {
        if (s.glideBoostTicks > 0) {
            s.glideBoostTicks--;
        }
        if (s.dolphinBoostTicks > 0) {
            s.dolphinBoostTicks--;
        }
        // Fall distance is cleared wherever a fall cannot end in damage: water, flight,
        // climbables, levitation or slow falling.
        if (s.touchingWater || s.flying || onClimbable()
                || s.hasEffect(MotorState.EFFECT_LEVITATION)
                || s.hasEffect(MotorState.EFFECT_SLOW_FALLING)) {
            s.fallDistance = 0.0F;
        }
    }

}
