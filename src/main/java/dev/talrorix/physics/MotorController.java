package dev.talrorix.physics;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.movement.AbstractClientPlayerInvoker;
import dev.talrorix.mixin.movement.ClientInputAccessor;
import dev.talrorix.mixin.movement.ClientLevelInvoker;
import dev.talrorix.mixin.movement.EntityInvoker;
import dev.talrorix.mixin.movement.LivingEntityAccessor;
import dev.talrorix.mixin.movement.LocalPlayerInvoker;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.hud.client.CameraController;
import dev.talrorix.translate.movement.InputClock;
import dev.talrorix.translate.movement.MotorEvent;
import dev.talrorix.translate.movement.MotorTickPayload;
import dev.talrorix.translate.movement.MovementLog;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/**
 * Bedrock movement on the client: drives {@link MotorSimulation}, writes its
 * answer into the Java player, and states the resulting pose to the server in
 * the Bedrock movement packet.
 *
 * <p>Besides simulating, it applies the server's input locks to the keyboard
 * input, smooths corrections on screen, and paces sent ticks with a
 * {@link TickPacer}.
 */
public final class MotorController {
    public static final float EYE_OFFSET = 1.62001F; // player eye height plus a small epsilon

    // Input lock bits sent by the server.
    public static final int LOCK_CAMERA = 1 << 1;
    public static final int LOCK_MOVEMENT = 1 << 2;
    public static final int LOCK_LATERAL = 1 << 4;
    public static final int LOCK_SNEAK = 1 << 5;
    public static final int LOCK_JUMP = 1 << 6;
    public static final int LOCK_MOUNT = 1 << 7;
    public static final int LOCK_DISMOUNT = 1 << 8;
    public static final int LOCK_FORWARD = 1 << 9;
    public static final int LOCK_BACKWARD = 1 << 10;
    public static final int LOCK_LEFT = 1 << 11;
    public static final int LOCK_RIGHT = 1 << 12;

    // Bit 2 of LivingEntity's synched living-flags byte.
    private static final int SPIN_FLAG = 0x04;
    private static final float BOAT_OFFSET = 0.375F; // Bedrock's boat entity-origin offset

    private static final MotorController INSTANCE = new MotorController();

    // Shown moves longer than this count as jumps in the debug stats.
    static final double CAMERA_JUMP = 0.25;

    private TalrorixSession session;
    private MotorSimulation sim = new MotorSimulation();
    private long paiTick; // last tick sent to the server
    private LocalPlayer spawnedAs; // identity of the player we last set up for
    private boolean ranThisTick; // runMotor fired since the last beforeTickEnd
    private MotorInput lastInput = new MotorInput(); // what the server corrects against

    private boolean handleTeleport; // the server sent a remote teleport since last tick
    private int locks; // LOCK_* bits the server demanded
    // Placeholder sections for the collision world; the column set backs the
    // cheap per-column check.
    private LongSet placeholders = new LongOpenHashSet();
    private LongSet placeholderColumns = new LongOpenHashSet();
    // A local flight toggle waits here until the next input is built.
    private Boolean requestedFlying;
    private boolean riptide; // a riptide launch pressed since the last build
    private boolean abilitiesKnown; // once the server sent abilities, the Java player's no longer apply
    private boolean bedrockNoClip;

    /**
     * Whether the simulated position has been taken from or written to the
     * Java player. Until then the first adoption is not counted as an
     * external move.
     */
    private boolean written;
    private double writtenX, writtenY, writtenZ; // what we wrote, to spot external moves

    // Raw keys since last submission, for the flag diff. Keys cleared by
    // locks from the sim input still arrive here.
    private Input rawKeys = Input.EMPTY;
    private Input prevRawKeys = Input.EMPTY;
    private boolean prevSneakState; // shift state of the last riding tick, for sneak edges

    private final JavaFallback fallback = new JavaFallback();
    private final TickPacer pacer = new TickPacer();
    private final RenderSmoothing smoothing = new RenderSmoothing();
    private final RespawnRotation respawnRotation = new RespawnRotation();
    private double largestShownMove; // max magnitude we have displayed, for the debug stats

    private MotorController() {
    }

    public static MotorController get() {
        return INSTANCE;
    }

    public MotorSimulation simulation() {
        return sim;
    }

    /** True while a session is attached. */
    private boolean sync() {
        // A closed session counts as no session, so a session ending without the end hook still
        // resets the state here.
        var current = SessionManager.current();
        if (current != null && current.isClosed()) {
            current = null;
        }
        // Any change of session, including to none, starts the movement state from scratch.
        if (current != session) {
            session = current;
            reset();
        }
        return current != null;
    }

    /** Cleanup hook for session-end paths. */
    public void sessionEnded(TalrorixSession ended) {
        if (session != ended) {
            return;
        }
        session = null;
        reset();
    }

    TalrorixSession session() {
        return session;
    }

    int locks() {
        return locks;
    }

    private MotorWorld world(ClientLevel level, LocalPlayer player) {
        return PlaceholderWorld.wrap(new ClientMotorWorld(level, player), placeholders, placeholderColumns);
    }

    private void reset() {
        sim = new MotorSimulation();
        paiTick = 0;
        spawnedAs = null;
        ranThisTick = false;
        lastInput = new MotorInput();
        handleTeleport = false;
        locks = 0;
        placeholders = new LongOpenHashSet();
        placeholderColumns = new LongOpenHashSet();
        requestedFlying = null;
        riptide = false;
        abilitiesKnown = false;
        bedrockNoClip = false;
        written = false;
        rawKeys = Input.EMPTY;
        prevRawKeys = Input.EMPTY;
        prevSneakState = false;
        fallback.reset();
        pacer.reset();
        smoothing.clear();
        respawnRotation.clear();
        largestShownMove = 0;
    }

    /**
     * Tells the pacer how many ticks this frame asked for; the count itself
     * is returned unchanged.
     */
    public int paceTicks(int requested) {
        // Only the pacer is told; the frame still gets the ticks it requested, and holding ticks
        // back happens in mayRunTick.
        pacer.frame(requested);
        return requested;
    }

    /** False holds a Java tick back while the pacer does not allow one. */
    public boolean mayRunTick() {
        // Outside a session, or before a player and level exist, ticks are never held back.
        if (!sync()) return true;
        var mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.level == null) return true;
        return pacer.mayRun(System.nanoTime(), TickPacer.burst(TalrorixConfig.get().movementTickBurst));
    }

    /**
     * The render offset of the local player while smoothing is active, or
     * null to track vanilla.
     */
    public double[] renderOffset(Entity entity) {
        // Null is also returned for any entity other than the local player, so other entities
        // render as vanilla does.
        if (!smoothing.active() || !isLocal(entity)) return null;
        return smoothing.offset(System.nanoTime());
    }

    private static boolean isLocal(Entity entity) {
        return entity instanceof LocalPlayer && entity == Minecraft.getInstance().player;
    }

    /**
     * Whether Bedrock physics drive this entity: the living local player, not
     * riding, in a session with Bedrock physics enabled.
     */
    public boolean active(Entity entity) {
        return isLocal(entity) && sync()
                && TalrorixConfig.get().bedrockPhysics && !entity.isPassenger()
                && ((LivingEntity) entity).isAlive();
    }

    /**
     * Whether this is the local player in a session, regardless of riding or
     * the physics setting.
     */
    public boolean bedrock(Entity entity) {
        return isLocal(entity) && sync();
    }

    /**
     * Whether the server's camera lock applies to this entity.
     */
    public boolean cameraLocked(Entity entity) {
        return (locks & LOCK_CAMERA) != 0 && bedrock(entity);
    }

    /**
     * Whether the server's mount lock applies to this player.
     */
    public boolean mountLocked(Entity player) {
        return (locks & LOCK_MOUNT) != 0 && bedrock(player);
    }

    /**
     * Whether interacting with {@code target} while holding {@code held}
     * would mount it. Boats mount unless the player sneaks on a container
     * boat; minecarts always mount. Rideable animals mount only as adults,
     * when the player is not sneaking and holds neither their food, a saddle
     * nor a harness.
     */
    static boolean wouldMount(Player player, Entity target, ItemStack held) {
        // Sneaking on a container boat is not a mount; every other boat interaction is.
        if (target instanceof AbstractBoat) return !player.isSecondaryUseActive() || !(target instanceof ContainerEntity);
        if (target instanceof Minecart) return true;
        boolean mountable = target instanceof AbstractHorse || target instanceof Pig
                || target instanceof Strider || target instanceof HappyGhast
                || target instanceof AbstractNautilus;
        // Only the listed kinds mount, and only if they are also an Animal.
        if (!(mountable && target instanceof Animal animal)) return false;
        return !animal.isBaby() && !player.isSecondaryUseActive()
                && !animal.isFood(held)
                && !held.is(Items.SADDLE) && !held.is(ItemTags.HARNESSES);
    }

    /**
     * Whether the mount lock vetoes this interaction.
     */
    public boolean blocksMount(Player player, Entity target, ItemStack held) {
        if (!mountLocked(player) || !wouldMount(player, target, held)) return false;
        DebugStats.inc("movement.mountsBlocked");
        return true;
    }

    /**
     * Whether a vehicle driven by the local player is left to the server:
     * everything except boats and horses other than llamas.
     */
    public boolean serverDrivenVehicle(Entity vehicle) {
        // Only a vehicle the local player controls in a session can be server-driven.
        if (!(vehicle.getControllingPassenger() instanceof LocalPlayer player) || !bedrock(player)) return false;
        // Boats and non-llama horses are excluded here because the client predicts them; see
        // clientPredicted.
        return !(vehicle instanceof AbstractBoat)
                && (!(vehicle instanceof AbstractHorse) || vehicle instanceof Llama);
    }

    /**
     * Java's own movement is blocked while Bedrock physics drive the player.
     */
    public boolean blocksJavaMove(LocalPlayer player, MoverType type) {
        return active(player);
    }

    /** Records the raw keys and applies the server's input locks. */
    public void onKeyboardInput(ClientInput input) {
        if (!sync()) return;
        // The raw keys are kept before any lock is applied, so the flag diff still reports keys
        // the locks cleared.
        rawKeys = input.keyPresses;
        // Only the locked keys are cleared; the rest of the input stays live.
        if (locks == 0) return;
        var player = Minecraft.getInstance().player;
        Input locked = lockedKeys(input.keyPresses, locks, player != null && player.isPassenger());
        // The move vector is rebuilt from the locked keys; otherwise a cleared direction key would
        // still move the player.
        input.keyPresses = locked;
        ((ClientInputAccessor) input).talrorix$setMoveVector(moveVector(
                locked.forward(), locked.backward(), locked.left(), locked.right()));
    }

    /**
     * Clears the keys the given lock bits forbid. Sneak is also cleared while
     * riding under a dismount lock; sprint is never cleared.
     */
    public static Input lockedKeys(Input raw, int locks, boolean riding) {
        // A movement lock implies a lateral lock and also clears jump and sneak. A lateral lock
        // alone clears the four direction keys but leaves jump and sneak.
        boolean move = (locks & LOCK_MOVEMENT) != 0;
        boolean lateral = move || (locks & LOCK_LATERAL) != 0;
        boolean forward = raw.forward() && !lateral && (locks & LOCK_FORWARD) == 0;
        boolean backward = raw.backward() && !lateral && (locks & LOCK_BACKWARD) == 0;
        boolean left = raw.left() && !lateral && (locks & LOCK_LEFT) == 0;
        boolean right = raw.right() && !lateral && (locks & LOCK_RIGHT) == 0;
        boolean jump = raw.jump() && !move && (locks & LOCK_JUMP) == 0;
        // Under a dismount lock, sneak is cleared only while riding, since there it would
        // dismount.
        boolean shift = raw.shift() && !move && (locks & LOCK_SNEAK) == 0
                && !(riding && (locks & LOCK_DISMOUNT) != 0);
        return new Input(forward, backward, left, right, jump, shift, raw.sprint());
    }

    /**
     * The normalised move vector for held direction keys.
     */
    static Vec2 moveVector(boolean forward, boolean backward, boolean left, boolean right) {
        // Opposite keys cancel each other. Forward with left gives (1, 1), which normalises to
        // about (0.707, 0.707), so diagonals are no faster.
        float z = forward == backward ? 0 : forward ? 1 : -1;
        float x = left == right ? 0 : left ? 1 : -1;
        return new Vec2(x, z).normalized();
    }

    /** Remembers a local flight toggle for the next simulated tick. */
    public void onFlightToggle(LocalPlayer player) {
        if (active(player)) requestedFlying = player.getAbilities().flying;
    }

    public void onRiptide(Player player, ItemStack trident) {
        if (!bedrock(player)) return;
        ((LivingEntityAccessor) player).talrorix$setLivingEntityFlag(SPIN_FLAG, true);
        if (!active(player)) return;
        riptide = true;
        // The strength is kept until the next riptide, but the simulation only acts on it while
        // the riptide flag is set.
        riptideStrength = EnchantmentHelper.getTridentSpinAttackStrength(trident, player);
    }

    public void onFireworkUse(Player player) {
        if (!active(player)) return;
        // Fireworks only feed the simulation while it is already gliding.
        if (sim.state.gliding) {
            // A firework boost while gliding is fed to the simulation as a movement effect.
            sim.receive(new MotorEvent.MovementEffect(0, 40, 0L), null);
        }
    }

    private float riptideStrength;

    public boolean runMotor(LivingEntity entity) {
        if (!isLocal(entity) || !sync()) return false;
        // A new player instance keeps the view carried over from the last one.
        if (spawnedAs != entity) {
            keepRotation((LocalPlayer) entity);
        }
        // beforeTickEnd sends only for the instance recorded here.
        spawnedAs = (LocalPlayer) entity;
        var player = (LocalPlayer) entity;
        if (!active(player)) {
            // While inactive, the next active tick adopts the Java position as a first adoption,
            // without counting it as an external move.
            written = false;
            return false;
        }

        // Java's input must be read before buildInput takes the keys and move vector from it.
        player.applyInput();

        var state = sim.state;
        var world = world((ClientLevel) player.level(), player);

        // Adopt external movement before stepping.
        adoptExternalChanges(player);
        // Until the server sent abilities, the Java player's stand in.
        if (!abilitiesKnown) {
            state.mayFly = player.getAbilities().mayfly;
            state.flySpeed = player.getAbilities().getFlyingSpeed();
        }
        state.noClip = bedrockNoClip || player.isSpectator();

        var in = buildInput(player);
        in.frozen = player.isSleeping(); // a bed freezes physics, not the clock
        // Captured after adoption, so the cosmetic delta in writeBack covers only this tick's
        // simulated move.
        double ox = player.getX(), oy = player.getY(), oz = player.getZ();

        // paiTick + 1 is the tick number beforeTickEnd will send, so the simulated tick and the
        // sent tick match.
        sim.tick(paiTick + 1, in, world);
        if (arrivalTicks > 0) {
            noteArrival(player, world);
        }
        ranThisTick = true;
        // The flight request and riptide are one-shot and are cleared once consumed.
        lastInput = in;
        requestedFlying = null;
        riptide = false;
        writeBack(player, ox, oy, oz, true);

        // Equipment tick, walk animation and block effects.
        ((LivingEntityAccessor) player).talrorix$equipment().tick(player);
        player.calculateEntityAnimation(false);
        ((EntityInvoker) player).talrorix$applyEffectsFromBlocks();
        return true;
    }

    // Ticks left to log after a hard teleport, and the log collected so far.
    private int arrivalTicks;
    private final StringBuilder arrival = new StringBuilder();
    private static final int ARRIVAL_TICKS = 8;

    private void noteArrival(LocalPlayer player, MotorWorld world) {
        // Counts down one of the ARRIVAL_TICKS ticks logged after a hard teleport.
        arrivalTicks--;
        var state = sim.state;
        int bx = BedrockMath.floor(state.x);
        int bz = BedrockMath.floor(state.z);
        // The block just under the feet; 0.01 below y picks the supporting block when standing
        // exactly on a boundary.
        int below = BedrockMath.floor(state.y - 0.01F);
        // Whether Java has the column loaded and whether a placeholder covers it.
        boolean client = ClientMotorWorld.columnLoaded(player.level().getChunkSource(), bx, bz);
        // bx >> 4 is a floor division by 16, so negative coordinates map correctly; bx = -1 gives
        // column -1, not 0.
        boolean covered = placeholderColumns.contains(ChunkPos.pack(bx >> 4, bz >> 4));
        // Entries accumulate, and each note replaces the stat with the whole log so far.
        if (!arrival.isEmpty()) arrival.append(" | ");
        arrival.append(String.format(Locale.ROOT,
                "t%d y=%.3f vy=%.3f g=%s col=%s ph=%s/%d below=%s",
                paiTick + 1, state.y, state.velocity.y,
                state.onGround ? 1 : 0, client ? 1 : 0, covered ? 1 : 0, placeholders.size(),
                world.block(bx, below, bz).getBlock().getDescriptionId()
                        .replace("block.minecraft.", "")));
        DebugStats.note("movement.arrival", arrival.toString());
    }

    // -- Adoption ---------------------------------------------------------
    /**
     * Takes over a position that something other than this controller gave
     * the Java player. Such moves after the first write are counted in the
     * debug stats.
     */
    private void adoptExternalChanges(LocalPlayer player) {
        // Unchanged since our last write: nothing to adopt.
        if (written && player.getX() == writtenX && player.getY() == writtenY && player.getZ() == writtenZ) {
            return;
        }
        var state = sim.state;
        // Velocity, lerp and smoothing are dropped because they belong to the position being
        // replaced.
        state.setPosition((float) player.getX(), (float) player.getY(), (float) player.getZ());
        state.velocity = Vec3f.zero();
        state.lerpTicks = 0;
        smoothing.clear();
        if (written) {
            // Rewind history from before the jump no longer matches the position, so it is
            // cleared; the first adoption has no history worth clearing.
            sim.history.clear();
            DebugStats.inc("movement.externalMoves");
        }
        // The first adoption does not count as external.
        written = true;
        writtenX = player.getX();
        writtenY = player.getY();
        writtenZ = player.getZ();
    }

    private MotorInput buildInput(LocalPlayer player) {
        var in = new MotorInput();
        Input keys = player.input.keyPresses;
        Vec2 mv = player.input.getMoveVector();
        in.moveX = mv.x;
        in.moveZ = mv.y;
        // The move vector of the raw keys, before locks.
        Vec2 raw = moveVector(rawKeys.forward(), rawKeys.backward(), rawKeys.left(), rawKeys.right());
        in.rawMoveX = raw.x;
        in.rawMoveZ = raw.y;
        in.yaw = BedrockMath.wrapDegrees(player.getYRot());
        // The pitch is clamped to [-90, 90] and the yaw wrapped; the same forms are used in every
        // payload path.
        in.pitch = Mth.clamp(player.getXRot(), -90f, 90f);

        in.jumpHeld = keys.jump();
        in.sneakHeld = keys.shift();
        in.sprintKey = keys.sprint();
        in.wantSprint = player.isSprinting();
        // A player who may fly counts as well fed, so sprinting is not blocked by food.
        in.enoughFood = player.getFoodData().hasEnoughFood() || player.getAbilities().mayfly;
        // Without a pending toggle, the simulation keeps its own flight state.
        in.wantFly = requestedFlying != null ? requestedFlying : sim.state.flying;
        // This is set only on the edge where Java starts gliding and the simulation has not yet.
        in.startGlide = player.isFallFlying() && !sim.state.gliding;
        in.usingItem = player.isUsingItem();
        in.elytra = LivingEntity.canGlideUsing(player.getItemBySlot(EquipmentSlot.CHEST), EquipmentSlot.CHEST);
        in.leatherBoots = player.getItemBySlot(EquipmentSlot.FEET).is(Items.LEATHER_BOOTS);
        in.riptide = riptide;
        in.riptideStrength = riptideStrength;
        return in;
    }

    /** Applies the simulated result to the Java player. */
    private void writeBack(LocalPlayer player, double ox, double oy, double oz, boolean cosmetics) {
        var state = sim.state;
        // The pose must hold while sleeping.
        if (!player.isSleeping() && player.getPose() != state.pose.java) {
            player.setPose(state.pose.java);
        }
        // The position is set before the delta is taken, so the delta is the real move from the
        // pre-tick position.
        player.setPos(state.x, state.y, state.z);
        player.setDeltaMovement(state.velocity.x, state.velocity.y, state.velocity.z);
        Vec3 delta = new Vec3(player.getX() - ox, player.getY() - oy, player.getZ() - oz);
        // Collision results are copied from the simulation rather than
        // recomputed by Java's move.
        player.horizontalCollision = state.horizontalCollision;
        player.verticalCollision = state.verticalCollision;
        // A vertical collision counts as below only when the simulation also reports ground.
        player.verticalCollisionBelow = state.verticalCollision && state.onGround;
        player.setOnGroundWithMovement(state.onGround, state.horizontalCollision, delta);
        player.minorHorizontalCollision = state.horizontalCollision
                && ((EntityInvoker) player).talrorix$isHorizontalCollisionMinor(delta);
        player.fallDistance = state.fallDistance;

        syncFlags(player);
        // Trident spin rides the living-flags byte.
        if (player.isAutoSpinAttack() != state.spinAttack) {
            ((LivingEntityAccessor) player).talrorix$setLivingEntityFlag(SPIN_FLAG, state.spinAttack);
        }
        if (player.getAbilities().flying != state.flying) {
            player.getAbilities().flying = state.flying;
        }
        // Recorded after setPos, so the next adoption check compares against what Java actually
        // holds.
        written = true;
        writtenX = player.getX();
        writtenY = player.getY();
        writtenZ = player.getZ();

        // Walking cosmetics: step sounds and effects, walked distance and auto-jump.
        if (cosmetics && delta.lengthSqr() != 0) {
            EntityInvoker invoker = (EntityInvoker) player;
            Entity.MovementEmission emitted = invoker.talrorix$getMovementEmission();
            if (emitted.emitsAnything()) {
                BlockPos pos = player.getOnPosLegacy();
                BlockState block = player.level().getBlockState(pos);
                invoker.talrorix$applyMovementEmissionAndPlaySound(emitted, delta, pos, block);
            }
            ((AbstractClientPlayerInvoker) player).talrorix$addWalkedDistance(
                    Mth.length((float) delta.x, (float) delta.z) * 0.6F);
            ((LocalPlayerInvoker) player).talrorix$updateAutoJump((float) delta.x, (float) delta.z);
        }
    }

    /** Sprint/swim/fall-flying reconciliation shared by writeBack and rewind events. */
    private void syncFlags(LocalPlayer player) {
        var state = sim.state;
        if (player.isSprinting() != state.sprinting) {
            player.setSprinting(state.sprinting);
        }
        if (player.isSwimming() != state.swimming) {
            player.setSwimming(state.swimming);
        }
        if (state.gliding && !player.isFallFlying()) {
            player.startFallFlying();
        } else if (!state.gliding && player.isFallFlying()) {
            player.stopFallFlying();
        }
    }

    // -- Events -----------------------------------------------------------
    public void onEvent(MotorEvent event) {
        onEvent(event, null);
    }

    /**
     * Handles a movement event. An event from a session that is no longer
     * current is stale and dropped.
     */
    public void onEvent(MotorEvent event, TalrorixSession origin) {
        // The session is compared before sync, so an old session's event cannot trigger a reset
        // and then be applied to the new one.
        if (origin != null && origin != SessionManager.current()) {
            DebugStats.inc("movement.staleEvents");
            return;
        }
        if (!sync()) return; // no session: keep Java authoritative
        var mc = Minecraft.getInstance();
        var player = mc == null ? null : mc.player;

        // Events handled here whatever the physics setting.
        switch (event) {
            // These events return before the physics-setting check, so locks, settings,
            // placeholders and vehicle corrections apply on the Java fallback too.
            case MotorEvent.InputLocks l -> {
                this.locks = l.bits();
                return;
            }
            case MotorEvent.Settings s -> {
                sim.history.capacity(s.rewindHistorySize());
                return;
            }
            case MotorEvent.Placeholders p -> {
                placeholders = new LongOpenHashSet(p.sections());
                placeholderColumns = PlaceholderWorld.columnsOf(placeholders);
                return;
            }
            case MotorEvent.Correction c when c.vehicle() -> {
                correctVehicle(player, c);
                return;
            }
            // A teleport while riding is only acknowledged, not simulated.
            case MotorEvent.Teleport t when player != null && player.isPassenger() -> {
                // A handled teleport while riding sets HANDLE_TELEPORT on the next sent payload.
                if (t.handled()) handleTeleport = true;
                DebugStats.inc("movement.teleportsWhileRiding");
                return;
            }
            case MotorEvent.Abilities a -> {
                // Abilities do not return here; they continue on to the fallback or the
                // simulation.
                abilitiesKnown = true;
                bedrockNoClip = a.noClip();
            }
            default -> {
            }
        }

        if (!TalrorixConfig.get().bedrockPhysics) {
            fallback.onEvent(player, event, this);
            return;
        }
        // The simulation still receives the event with no player or level; only the placement
        // steps need a player.
        var world = player != null && mc.level != null ? world(mc.level, player) : null;
        MotorSimulation.Outcome outcome;
        try {
            outcome = sim.receive(event, world);
        } catch (RuntimeException e) {
            Talrorix.LOG.error("Movement event {} failed", event.getClass().getSimpleName(), e);
            return;
        }
        if (player == null) return;

        // Computed before the second switch, so the replay placement below is also unsmoothed for
        // a hard teleport.
        boolean instant = event instanceof MotorEvent.Teleport t && !t.soft();
        switch (event) {
            case MotorEvent.Teleport t when !t.soft() -> {
                placePlayer(player, false);
                teleportView(mc, player, t);
                // Log the landing for the next ticks.
                arrival.setLength(0);
                arrivalTicks = ARRIVAL_TICKS;
            }
            case MotorEvent.Reset r -> {
                // The view is restored before placement, in case the reset came with a new player
                // instance.
                keepRotation(player);
                placePlayer(player, false);
            }
            case MotorEvent.Correction c -> {
                // The flag marks this placement as a correction for the debug accounting in
                // noteShownMove.
                correctionPlacement = true;
                placePlayer(player, true);
                correctionPlacement = false;
            }
            // Flags that were not replayed are applied to the Java player directly.
            case MotorEvent.ActorFlags f when outcome == MotorSimulation.Outcome.PENDING -> {
                if (f.sprinting() != null && player.isSprinting() != f.sprinting()) {
                    player.setSprinting(f.sprinting());
                }
                if (Boolean.FALSE.equals(f.gliding()) && player.isFallFlying()) {
                    player.stopFallFlying();
                }
            }
            default -> {
            }
        }

        if (outcome == MotorSimulation.Outcome.REPLAYED) {
            // Show the replayed state, smoothed unless this was a hard teleport.
            placePlayer(player, !instant);
            syncFlags(player);
        }
    }

    /**
     * Gives a new player instance the view carried over from the previous one.
     */
    private void keepRotation(LocalPlayer player) {
        // A null view means there is nothing to carry over to this instance.
        float[] view = respawnRotation.carriedTo(player);
        if (view == null) return;
        player.setYRot(view[0]);
        player.setYHeadRot(view[0]);
        player.setXRot(view[1]);
        // The old rotation is also set, so the view does not swing in from the previous instance's
        // values.
        player.yRotO = view[0];
        player.xRotO = view[1];
        respawnRotation.sent(player, view[0], view[1]);
        DebugStats.inc("movement.respawnViewKept");
    }

    /**
     * The view half of a hard teleport: applies the teleport's rotation and
     * drops pending block predictions and block breaking.
     */
    private void teleportView(Minecraft mc, LocalPlayer player, MotorEvent.Teleport t) {
        // The pitch is clamped before it is recorded or applied, matching the range the payloads
        // use.
        respawnRotation.sent(player, t.yaw(), Mth.clamp(t.pitch(), -90f, 90f));
        player.setYRot(t.yaw());
        player.setXRot(Mth.clamp(t.pitch(), -90f, 90f));
        player.setYHeadRot(t.yaw());
        player.setOldPosAndRot(); // no interpolation across a warp
        if (mc.level != null) {
            ((ClientLevelInvoker) mc.level).talrorix$blockStatePredictionHandler().onTeleport();
        }
        if (mc.gameMode != null) {
            mc.gameMode.stopDestroyBlock();
        }
    }

    /**
     * Moves the Java player to the simulated position. Without smoothing the
     * interpolation is reset; with it the move is eased in when the smoothing
     * accepts it and snapped otherwise.
     */
    private void placePlayer(LocalPlayer player, boolean smooth) {
        // While riding, the vehicle positions the player, so nothing is placed.
        if (player == null || player.isPassenger()) return;
        var state = sim.state;
        // The differences are taken before setPos; smoothing and the debug stats need the move
        // relative to the shown position.
        double dx = state.x - player.getX();
        double dy = state.y - player.getY();
        double dz = state.z - player.getZ();
        player.setPos(state.x, state.y, state.z);
        player.setDeltaMovement(state.velocity.x, state.velocity.y, state.velocity.z);
        player.setOnGround(state.onGround);
        // Marked as written so the next runMotor does not adopt this placement as an external
        // move.
        written = true;
        writtenX = player.getX();
        writtenY = player.getY();
        writtenZ = player.getZ();
        if (smooth) {
            noteShownMove(dx, dy, dz, correctionPlacement);
        }
        if (!smooth) {
            smoothing.clear();
        } else if (smoothing.moved(dx, dy, dz, System.nanoTime())) {
            // Shift both interpolation ends by the move instead of snapping.
            shiftInterpolation(player, dx, dy, dz);
            if (dx != 0 || dy != 0 || dz != 0) {
                DebugStats.inc("movement.smoothedMoves");
            }
        } else {
            snapInterpolation(player);
            DebugStats.inc("movement.snappedMoves");
        }
    }

    // Debug accounting of displayed moves: replay jumps and correction jumps
    // are counted separately.
    private void noteShownMove(double dx, double dy, double dz, boolean correction) {
        // A move of (0.3, 0, 0.4) has length 0.5, which is above CAMERA_JUMP and so counts as a
        // jump.
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Replay jumps are only counted; only correction moves update the largest shown move.
        if (!correction) {
            if (length > CAMERA_JUMP) DebugStats.inc("movement.replayJumps");
            return;
        }
        if (length > largestShownMove) {
            largestShownMove = length;
            DebugStats.note("movement.largestShownMove", String.format(Locale.ROOT, "%.3f", length));
        }
        if (length > CAMERA_JUMP) DebugStats.inc("movement.cameraJumps");
    }

    /**
     * Translates both interpolation endpoints by the move.
     */
    static void shiftInterpolation(Entity player, double dx, double dy, double dz) {
        // Moving both ends by the same amount keeps the render lerp's offset, so the player does
        // not visibly jump. The jump is then eased out by the render offset.
        player.xo += dx;
        player.yo += dy;
        player.zo += dz;
        player.xOld += dx;
        player.yOld += dy;
        player.zOld += dz;
    }

    /** Collapses interpolation to the current position (no synthetic motion). */
    private static void snapInterpolation(Entity player) {
        // All three positions become equal, so the render lerp shows no motion for this move.
        player.xo = player.xOld = player.getX();
        player.yo = player.yOld = player.getY();
        player.zo = player.zOld = player.getZ();
    }

    private boolean correctionPlacement; // set while placePlayer handles a correction

    private void correctVehicle(LocalPlayer player, MotorEvent.Correction c) {
        if (player == null) return;
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return;
        DebugStats.inc("movement.vehicleCorrections");
        // Angular velocity is only logged, and only once.
        if (c.vehicleAngularVelocity() != 0) {
            MovementLog.once("boatAngular", "vehicle angular velocity in corrections is not applied to Java boats");
        }
        boolean isBoat = vehicle instanceof AbstractBoat;
        // Bedrock's boat origin sits offset above Java's: subtract.
        vehicle.setPos(c.x(), c.y() - (isBoat ? BOAT_OFFSET : 0), c.z());
        vehicle.setDeltaMovement(c.deltaX(), c.deltaY(), c.deltaZ());
        // Bedrock's boat yaw is offset 90 degrees from Java's.
        vehicle.setYRot(isBoat ? c.vehicleYaw() - 90f : c.vehicleYaw());
        vehicle.setXRot(c.vehiclePitch());
        vehicle.setOnGround(c.onGround());
    }

    // -- Send (vanilla tick-end hook) --------------------------------------

    /**
     * Sends the tick's input payload at the end of a client tick. Nothing is
     * sent for a dead player or a player we did not set up.
     */
    public void beforeTickEnd(Minecraft mc, ClientPacketListener connection) {
        if (!sync()) return;
        var player = mc.player;
        // Nothing is sent for an instance runMotor has not set up; ranThisTick is still cleared so
        // a stale value cannot carry into the next tick.
        if (player == null || player != spawnedAs || player.isDeadOrDying() || mc.level == null) {
            ranThisTick = false;
            return;
        }

        long tick = paiTick + 1;
        // The teleport acknowledgement is consumed here, whichever payload path is taken.
        boolean teleport = handleTeleport;
        handleTeleport = false;

        MotorTickPayload payload;
        if (player.isPassenger()) {
            payload = ridingPayload(player, tick, teleport);
        } else if (!TalrorixConfig.get().bedrockPhysics) {
            endJavaSpin(player);
            payload = fallback.payload(player, tick, rawKeys, prevRawKeys, teleport);
        } else if (!ranThisTick) {
            // runMotor did not run this tick: step a frozen tick instead.
            var skipped = new MotorInput();
            skipped.frozen = true;
            skipped.yaw = BedrockMath.wrapDegrees(player.getYRot());
            skipped.pitch = Mth.clamp(player.getXRot(), -90f, 90f);
            sim.tick(tick, skipped, world(mc.level, player));
            lastInput = skipped;
            // A teleport the simulation handled is acknowledged in this same payload.
            teleport |= sim.takeHandledTeleport();
            payload = MotorPayloads.motor(tick, sim.state, lastInput, teleport, rawKeys, prevRawKeys,
                    cameraView(mc));
        } else {
            teleport |= sim.takeHandledTeleport();
            payload = MotorPayloads.motor(tick, sim.state, lastInput, teleport, rawKeys, prevRawKeys,
                    cameraView(mc));
        }

        connection.send(new ServerboundCustomPayloadPacket(payload));
        // The rotation is recorded as actually sent, which RespawnRotation carries to a new player
        // instance.
        respawnRotation.sent(player, payload.yaw(), payload.pitch());
        long sentAt = System.nanoTime();
        // The pacer and the input clock are stamped at the same instant.
        pacer.sent(sentAt);
        InputClock.stamp(tick, sentAt);
        // The tick number advances only after a send, so skipped ticks reuse the number.
        paiTick = tick;
        ranThisTick = false;
        // This is updated after the send, so the next payload diffs against the keys that were
        // last reported.
        prevRawKeys = rawKeys;
    }

    /**
     * The camera's view direction while the camera is controlled, or null
     * otherwise.
     */
    private static Vec3f cameraView(Minecraft mc) {
        if (!CameraController.isActive() || mc.gameRenderer == null) return null;
        Camera camera = mc.gameRenderer.mainCamera();
        // Pitch goes first and yaw second in this call, as it does in ridingPayload.
        return camera == null ? null
                : BedrockMath.rotationVector(camera.xRot(), camera.yRot());
    }

    /**
     * Clears the spin flag once the Java spin attack has run out.
     */
    private static void endJavaSpin(LocalPlayer player) {
        var self = (LivingEntityAccessor) player;
        if (player.isAutoSpinAttack() && self.talrorix$autoSpinAttackTicks() <= 0) {
            self.talrorix$setLivingEntityFlag(SPIN_FLAG, false);
        }
    }

    // -- Mounted packet ----------------------------------------------------

    /**
     * Builds the payload while riding: the vehicle's state for a vehicle the
     * client predicts, the rider's own position otherwise.
     */
    private MotorTickPayload ridingPayload(LocalPlayer player, long tick, boolean teleport) {
        Input keys = player.input.keyPresses;
        Vec2 mv = player.input.getMoveVector();
        var flags = EnumSet.noneOf(PlayerAuthInputData.class);
        MotorPayloads.addKeyFlags(flags, keys.jump(), keys.shift(), keys.sprint(), mv.x, mv.y);
        // Sneak start/stop are edge flags, tracked across riding ticks.
        boolean sneaking = keys.shift();
        // Start and stop are sent once, on the change; SNEAKING is sent for every held tick.
        if (sneaking != prevSneakState) {
            flags.add(sneaking ? PlayerAuthInputData.START_SNEAKING : PlayerAuthInputData.STOP_SNEAKING);
        }
        prevSneakState = sneaking;
        sim.state.sneaking = sneaking;
        if (sneaking) flags.add(PlayerAuthInputData.SNEAKING);
        // The simulation follows the rider while riding.
        sim.state.setPosition((float) player.getX(), (float) player.getY(), (float) player.getZ());
        sim.state.velocity = Vec3f.zero();
        // History is cleared once, when riding begins. With written false, the first unmounted
        // tick adopts the position without counting it as external.
        if (written) sim.history.clear();
        written = false;
        MotorPayloads.addRawFlags(flags, rawKeys, prevRawKeys);
        if (teleport) flags.add(PlayerAuthInputData.HANDLE_TELEPORT);

        Entity vehicle = player.getVehicle();
        float yaw = BedrockMath.wrapDegrees(player.getYRot());
        float pitch = Mth.clamp(player.getXRot(), -90f, 90f);
        // The controlled camera's view if there is one, otherwise the player's look.
        var mc = Minecraft.getInstance();
        Vec3f look = cameraView(mc);
        if (look == null) look = BedrockMath.rotationVector(pitch, yaw);

        // The vehicle move uses the raw keys, before locks, while mv is taken from the locked
        // input.
        Vec2 vehicleMv = moveVector(rawKeys.forward(), rawKeys.backward(),
                rawKeys.left(), rawKeys.right());
        if (vehicle != null && clientPredicted(vehicle, player)) {
            boolean isBoat = vehicle instanceof AbstractBoat;
            Vec3 v = vehicle.getDeltaMovement();
            float vehicleYaw = BedrockMath.wrapDegrees(isBoat ? vehicle.getYRot() + 90f : vehicle.getYRot());
            return new MotorTickPayload(tick,
                    (float) vehicle.getX(),
                    (float) vehicle.getY() + (isBoat ? BOAT_OFFSET : 0),
                    (float) vehicle.getZ(),
                    pitch, yaw, yaw,
                    (float) v.x, (float) v.y, (float) v.z,
                    mv.x, mv.y, vehicleMv.x, vehicleMv.y, look.x, look.y, look.z,
                    flags, vehicle.getId(), vehicle.getXRot(), vehicleYaw);
        }
        // Server-driven vehicle: report the rider's eye position.
        return new MotorTickPayload(tick,
                (float) player.getX(), (float) player.getY() + MotorController.EYE_OFFSET,
                (float) player.getZ(),
                pitch, yaw, yaw,
                0, 0, 0,
                mv.x, mv.y, vehicleMv.x, vehicleMv.y, look.x, look.y, look.z, flags, -1, 0, 0);
    }

    /**
     * Whether the client predicts this vehicle: a top-level, locally
     * authoritative horse other than a llama, or such a boat that the player
     * rides alone or as first passenger.
     */
    static boolean clientPredicted(Entity vehicle, Player player) {
        // A vehicle riding something else, or one the client does not control, is never predicted.
        if (vehicle.getVehicle() != null || !vehicle.isLocalInstanceAuthoritative()) return false;
        if (vehicle instanceof AbstractHorse && !(vehicle instanceof Llama)) return true;
        return vehicle instanceof AbstractBoat
                && (vehicle.getPassengers().size() == 1 || vehicle.getFirstPassenger() == player);
    }

    // -- Package-visible hooks for the fallback ----------------------------

    void markTeleportHandled() {
        handleTeleport = true;
    }

    void markWritten(LocalPlayer player) {
        // This lets the fallback's own moves be recognised, so they are not adopted as external
        // moves.
        written = true;
        writtenX = player.getX();
        writtenY = player.getY();
        writtenZ = player.getZ();
    }
}
