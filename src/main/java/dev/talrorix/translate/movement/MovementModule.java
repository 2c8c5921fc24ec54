/*
 * Translates movement between the Java client and the Bedrock server, where all client movement
 * comes from the motor. Vanilla serverbound movement packets are swallowed. The client's
 * MotorTickPayload is kept per session as pending and read at tick end, when AuthInputEmitter runs
 * and WorldHolds checks it. Bedrock teleports, corrections, knockback, effects, attributes, entity
 * flags and abilities concerning the local player become MotorEvent values, sent back to the
 * client through AckOrder. Per-session state lives in MovementSession, whose ids onSessionStart
 * fills from the start-game packet.
 */
package dev.talrorix.translate.movement;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.physics.MotorController;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.join.AckOrder;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPaddleBoatPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.Ability;
import org.cloudburstmc.protocol.bedrock.data.AbilityLayer;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.MovementEffectType;
import org.cloudburstmc.protocol.bedrock.data.PredictionType;
import org.cloudburstmc.protocol.bedrock.data.attribute.AttributeModifierData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.CorrectPlayerMovePredictionPacket;
import org.cloudburstmc.protocol.bedrock.packet.InteractPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.MotionPredictionHintsPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovementEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateClientInputLocksPacket;

/**
 * Holds no instance state; every handler reads and writes the session's MovementSession through
 * state().
 */
public final class MovementModule implements TranslatorModule {

    /** Player eye height above the feet. */
    public static final float EYE_OFFSET = 1.62001F;
    /**
     * acceptTeleport always swallows this id. Ids from issueTeleportId start at
     * MovementSession.TELEPORT_ID_BASE and wrap back to that base, so they never collide with 0.
     */
    static final int SPAWN_TELEPORT_ID = 0;
    /** Id of the sprint speed modifier on the movement attribute. */
    static final String SPRINT_MODIFIER_ID = "d208fc00-42aa-4aad-9276-d5446530de43";

    /**
     * Bedrock attribute names matched in attributes(); every other attribute in an update is
     * skipped.
     */
    private static final String MOVEMENT = "minecraft:movement";
    private static final String UNDERWATER_MOVEMENT = "minecraft:underwater_movement";
    private static final String LAVA_MOVEMENT = "minecraft:lava_movement";

    @Override
    public void register(TranslatorRegistry registry) {
        // Each incoming MotorEventPayload is handed, with its origin, to the MotorController
        // singleton; send and sendNow below build these payloads.
        ClientPayloads.register(MotorEventPayload.class,
                payload -> MotorController.get().onEvent(payload.event(), payload.origin()));

        // Only MotorTickPayload is claimed; other custom payloads return false and are not
        // swallowed here.
        registry.onJava(ServerboundCustomPayloadPacket.class, MovementModule::customPayload);
        registry.onJava(ServerboundClientTickEndPacket.class, (session, packet) -> {
            // Read the pending payload before the tick-end emit.
            MotorTickPayload tick = state(session).pending;
            // The tick-end emit runs whether or not a payload was pending.
            AuthInputEmitter.onTickEnd(session);
            if (tick != null) {
                // WorldHolds runs only when a payload was pending at tick end, and it gets the
                // payload read before the emit.
                WorldHolds.check(session, tick);
            }
            // The tick-end packet itself is always swallowed.
            return true;
        });

        // All client movement is motor-authored; vanilla movement packets are swallowed.
        registry.onJava(ServerboundPlayerInputPacket.class, (session, packet) -> true);
        registry.onJava(ServerboundMovePlayerPacket.Pos.class, (session, packet) -> true);
        registry.onJava(ServerboundMovePlayerPacket.PosRot.class, (session, packet) -> true);
        registry.onJava(ServerboundMovePlayerPacket.Rot.class, (session, packet) -> true);
        registry.onJava(ServerboundMovePlayerPacket.StatusOnly.class, (session, packet) -> true);
        // Flight toggles are swallowed too; flying state reaches the motor from Bedrock through
        // UpdateAbilitiesPacket instead.
        registry.onJava(ServerboundPlayerAbilitiesPacket.class, (session, packet) -> true);
        registry.onJava(ServerboundMoveVehiclePacket.class, (session, packet) -> true);
        registry.onJava(ServerboundPaddleBoatPacket.class, (session, packet) -> true);

        // Only some commands are swallowed here; see playerCommand.
        registry.onJava(ServerboundPlayerCommandPacket.class, MovementModule::playerCommand);
        registry.onJava(ServerboundAcceptTeleportationPacket.class, MovementModule::acceptTeleport);

        // Bedrock handlers return nothing; they turn server packets into motor events or stats.
        registry.onBedrock(MovePlayerPacket.class, MovementModule::movePlayer);
        registry.onBedrock(CorrectPlayerMovePredictionPacket.class, MovementModule::correct);
        registry.onBedrock(SetEntityMotionPacket.class, MovementModule::motion);
        registry.onBedrock(MotionPredictionHintsPacket.class, MovementModule::motionHints);
        registry.onBedrock(UpdateClientInputLocksPacket.class, MovementModule::inputLocks);
        registry.onBedrock(MovementEffectPacket.class, MovementModule::movementEffect);
        registry.onBedrock(RespawnPacket.class, MovementModule::respawn);
        registry.onBedrock(ChangeDimensionPacket.class, MovementModule::changeDimension);

        // State assertions about the local player: attributes, effects, entity flags and
        // abilities.
        registry.onBedrock(UpdateAttributesPacket.class, MovementModule::attributes);
        registry.onBedrock(MobEffectPacket.class, MovementModule::mobEffect);
        registry.onBedrock(SetEntityDataPacket.class, MovementModule::actorData);
        registry.onBedrock(UpdateAbilitiesPacket.class, MovementModule::abilities);
    }

    @Override
    public void onSessionStart(TalrorixSession session) {
        MovementSession movement = session.state(MovementSession.class);
        StartGamePacket startGame = session.startGame();
        // Without a start-game packet both ids stay -1. self() then rejects every
        // runtime-id-filtered packet, and abilities() accepts any unique id.
        if (startGame == null) {
            return;
        }
        movement.runtimeId = startGame.getRuntimeEntityId();
        movement.uniqueId = startGame.getUniqueEntityId();
        movement.serverAuthoritativeBlockBreaking = startGame.isServerAuthoritativeBlockBreaking();
        // Passes the rewind history size and block-breaking authority to the motor, ordered like
        // every other event.
        send(session, new MotorEvent.Settings(
                startGame.getRewindHistorySize(),
                startGame.isServerAuthoritativeBlockBreaking()));
    }

    @Override
    public void onSessionEnd(TalrorixSession session) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // sessionEnded is queued onto the client thread with execute instead of running on the
            // caller's thread; with no Minecraft instance nothing is notified.
            minecraft.execute(() -> MotorController.get().sessionEnded(session));
        }
    }

    /** Ordered delivery through AckOrder. */
    static void send(TalrorixSession session, MotorEvent event) {
        // Every MotorEvent in this file goes this way, as do javaTeleport's position packets, so
        // events and Java teleports share one ordered path.
        AckOrder.sendJava(session, new ClientboundCustomPayloadPacket(
                new MotorEventPayload(event, session)));
    }

    /** Sends the event directly, bypassing AckOrder. */
    static void sendNow(TalrorixSession session, MotorEvent event) {
        // Skips AckOrder and writes the payload straight to the session.
        session.sendJava(new ClientboundCustomPayloadPacket(
                new MotorEventPayload(event, session)));
    }

    private static MovementSession state(TalrorixSession session) {
        return session.state(MovementSession.class);
    }

    private static boolean self(TalrorixSession session, long runtimeId) {
        MovementSession movement = state(session);
        // A runtime id of -1 means none has been learned yet, so every packet counts as another
        // entity's.
        return movement.runtimeId != -1L && runtimeId == movement.runtimeId;
    }

    // --- C2J: the tick payload -------------------------------------------------------------

    private static boolean customPayload(TalrorixSession session, ServerboundCustomPayloadPacket packet) {
        if (packet.payload() instanceof MotorTickPayload tick) {
            MovementSession movement = state(session);
            // Two payloads before one tick end drop the earlier one; this counter records how
            // often that happens.
            if (movement.pending != null) {
                DebugStats.inc("movement.payloadsMerged");
            }
            // A later payload replaces the pending one.
            movement.pending = tick;
            return true;
        }
        return false;
    }

    // --- C2J: intercepted serverbound movement ----------------------------------------------

    private static boolean playerCommand(TalrorixSession session, ServerboundPlayerCommandPacket packet) {
        // Sprint, elytra and riding-jump commands are swallowed. OPEN_INVENTORY becomes a Bedrock
        // interact, and any other action returns false and passes through.
        return switch (packet.getAction()) {
            case START_SPRINTING, STOP_SPRINTING, START_FALL_FLYING,
                 START_RIDING_JUMP, STOP_RIDING_JUMP -> true;
            case OPEN_INVENTORY -> {
                // Bedrock opens the inventory through an interact.
                InteractPacket interact = new InteractPacket();
                interact.setAction(InteractPacket.Action.OPEN_INVENTORY);
                // Uses the start-game runtime id, which is -1 if none arrived.
                interact.setRuntimeEntityId(state(session).runtimeId);
                session.sendBedrock(interact);
                yield true;
            }
            default -> false;
        };
    }

    /**
     * remove returns true only the first time for an issued id, so a second acceptance of the same
     * id is not swallowed.
     */
    private static boolean acceptTeleport(TalrorixSession session, ServerboundAcceptTeleportationPacket packet) {
        // Only the spawn id and ids this module issued are swallowed.
        return packet.id() == SPAWN_TELEPORT_ID || state(session).teleportIds.remove(packet.id());
    }

    /** Moves the Java player to the given feet position, keeping its rotation. */
    static void javaTeleport(TalrorixSession session, float x, float feetY, float z) {
        // Records the id in teleportIds so the client's matching acceptance is swallowed by
        // acceptTeleport.
        int id = state(session).issueTeleportId();
        PositionMoveRotation change = new PositionMoveRotation(
                new Vec3(x, feetY, z), Vec3.ZERO, 0.0F, 0.0F);
        // Relative.ROTATION makes the 0 yaw and pitch relative, which keeps the current rotation.
        // Position and the zero velocity are applied as absolute values.
        AckOrder.sendJava(session, new ClientboundPlayerPositionPacket(
                id, change, Relative.ROTATION));
    }

    // --- B2J: player-authoritative packets --------------------------------------------------

    private static boolean finite(Vector3f v) {
        // A null vector fails like a NaN or infinite one, so a missing position is rejected.
        return v != null && Float.isFinite(v.getX())
                && Float.isFinite(v.getY()) && Float.isFinite(v.getZ());
    }

    private static void movePlayer(TalrorixSession session, MovePlayerPacket packet) {
        if (!self(session, packet.getRuntimeEntityId())) {
            return;
        }
        Vector3f pos = packet.getPosition();
        // A missing rotation becomes zero instead of rejecting the packet.
        Vector3f rot = packet.getRotation() != null ? packet.getRotation() : Vector3f.ZERO;
        if (!finite(pos) || !finite(rot)) {
            DebugStats.inc("movement.badServerPositions");
            return;
        }
        // Bedrock sends eye-level y here; for example, eye y 65.62001 gives feet y 64.0.
        float feetY = pos.getY() - EYE_OFFSET;
        switch (packet.getMode()) {
            // Teleport and respawn send the event with the opposite boolean pair to NORMAL and
            // also record lateness; NORMAL is counted as a soft teleport with no lag note.
            case TELEPORT, RESPAWN -> {
                send(session, new MotorEvent.Teleport(pos.getX(), feetY, pos.getZ(),
                        rot.getY(), rot.getX(), packet.isOnGround(), false, true, packet.getTick()));
                DebugStats.inc("movement.serverTeleports");
                noteLag(session, "movement.lastTeleport",
                        "movement.teleportsLate", packet.getTick());
            }
            case NORMAL -> {
                send(session, new MotorEvent.Teleport(pos.getX(), feetY, pos.getZ(),
                        rot.getY(), rot.getX(), packet.isOnGround(), true, false, packet.getTick()));
                DebugStats.inc("movement.softTeleports");
            }
            // Head rotation for the local player is only counted, and any other mode is ignored.
            case HEAD_ROTATION -> DebugStats.inc("movement.headRotationSelf");
            default -> { }
        }
    }

    private static void noteLag(TalrorixSession session, String noteKey, String lateKey, long tick) {
        // Late = Bedrock stamped a tick the client has already sent past. The last eight
        // stamped events are kept for diagnostics.
        MovementSession movement = state(session);
        // A tick of 0 means unstamped and gives -1, which is never counted late. For example,
        // lastSentTick 120 with tick 115 gives 5, which is counted late.
        long behind = tick == 0L ? -1L : movement.lastSentTick - tick;
        String note = "tick=" + tick + " sentSince=" + behind;
        DebugStats.note(noteKey, note);
        if (behind > 0L) {
            DebugStats.inc(lateKey);
        }
        // Keeps at most eight entries by dropping the oldest before each add.
        if (movement.recentStamped.size() == 8) {
            movement.recentStamped.removeFirst();
        }
        // The label is the key without its movement.last prefix, so movement.lastTeleport yields
        // Teleport.
        movement.recentStamped.addLast(noteKey.substring(
                "movement.last".length()) + " " + note);
        // The whole window is noted again on every call, joined with a vertical bar.
        DebugStats.note("movement.recentStamped", String.join(" | ", movement.recentStamped));
    }

    /**
     * No self check: every correction packet is forwarded.
     */
    private static void correct(TalrorixSession session, CorrectPlayerMovePredictionPacket packet) {
        Vector3f pos = packet.getPosition();
        Vector3f delta = packet.getDelta() != null ? packet.getDelta() : Vector3f.ZERO;
        if (!finite(pos) || !finite(delta)) {
            DebugStats.inc("movement.badServerPositions");
            return;
        }
        boolean vehicle = packet.getPredictionType() == PredictionType.VEHICLE;
        // Vehicle corrections keep y as sent, while player corrections are lowered by EYE_OFFSET
        // to feet level.
        float y = vehicle ? pos.getY() : pos.getY() - EYE_OFFSET;
        // A missing vehicle rotation or angular velocity becomes 0 instead of rejecting the
        // packet.
        float pitch = packet.getVehicleRotation() != null ? packet.getVehicleRotation().getX() : 0F;
        float yaw = packet.getVehicleRotation() != null ? packet.getVehicleRotation().getY() : 0F;
        float angular = packet.getVehicleAngularVelocity() != null
                ? packet.getVehicleAngularVelocity().floatValue() : 0F;
        DebugStats.inc(vehicle ? "movement.vehicleCorrectionsReceived"
                : "movement.correctionsReceived");
        send(session, new MotorEvent.Correction(vehicle, pos.getX(), y, pos.getZ(),
                delta.getX(), delta.getY(), delta.getZ(), packet.isOnGround(), packet.getTick(),
                pitch, yaw, angular));
    }

    private static void motion(TalrorixSession session, SetEntityMotionPacket packet) {
        if (!self(session, packet.getRuntimeEntityId())) {
            return;
        }
        Vector3f motion = packet.getMotion();
        if (!finite(motion)) {
            DebugStats.inc("movement.badServerPositions");
            return;
        }
        DebugStats.inc("movement.knockback");
        // Lateness is noted with the packet's own tick even when the motor is given 0.
        noteLag(session, "movement.lastKnockback",
                "movement.knockbackLate", packet.getTick());
        // The tick stamp is passed on only when knockback is applied by tick.
        long tick = TalrorixConfig.get().movementKnockbackByTick ? packet.getTick() : 0L;
        // A tick of 0 is the value noteLag treats as unstamped.
        send(session, new MotorEvent.Motion(motion.getX(), motion.getY(), motion.getZ(), tick));
    }

    private static void motionHints(TalrorixSession session, MotionPredictionHintsPacket packet) {
        // Only counted; nothing is sent to the motor.
        if (self(session, packet.getRuntimeEntityId())) {
            DebugStats.inc("movement.motionHintsSelf");
        }
    }

    private static void inputLocks(TalrorixSession session, UpdateClientInputLocksPacket packet) {
        // No self check: the lock bits are stored for inputLocks() and also forwarded to the
        // motor.
        state(session).inputLocks = packet.getLockComponentData();
        send(session, new MotorEvent.InputLocks(packet.getLockComponentData()));
    }

    private static void movementEffect(TalrorixSession session, MovementEffectPacket packet) {
        if (!self(session, packet.getEntityRuntimeId())) {
            return;
        }
        MovementEffectType type = packet.getEffectType();
        // Glide boost maps to 0 and dolphin boost to 1. Every other type, a null type included,
        // maps to 2, which is logged once as unsimulated but still sent.
        int id = type == MovementEffectType.GLIDE_BOOST ? 0
                : type == MovementEffectType.DOLPHIN_BOOST ? 1 : 2;
        if (id == 2) {
            MovementLog.once("geyserBoost", "MovementEffect GEYSER_BOOST has no known formula and is not simulated");
        }
        send(session, new MotorEvent.MovementEffect(id, packet.getDuration(), packet.getTick()));
    }

    private static void respawn(TalrorixSession session, RespawnPacket packet) {
        // Only the SERVER_READY state places the player; other respawn states are ignored.
        if (packet.getState() != RespawnPacket.State.SERVER_READY) {
            return;
        }
        Vector3f eye = packet.getPosition();
        if (finite(eye)) {
            // Respawn gives an eye position, lowered here by EYE_OFFSET; changeDimension below
            // passes its position unchanged as feet.
            placeAfterRespawn(session, eye.getX(), eye.getY() - EYE_OFFSET, eye.getZ());
        }
    }

    private static void changeDimension(TalrorixSession session, ChangeDimensionPacket packet) {
        Vector3f feet = packet.getPosition();
        if (finite(feet)) {
            placeAfterRespawn(session, feet.getX(), feet.getY(), feet.getZ());
        }
    }

    private static void placeAfterRespawn(TalrorixSession session, float x, float feetY, float z) {
        // The motor reset is queued before the Java teleport, both through AckOrder. The event
        // zeroes rotation, while the Java packet keeps the current rotation.
        send(session, new MotorEvent.Reset(x, feetY, z, 0F, 0F));
        javaTeleport(session, x, feetY, z);
        DebugStats.inc("movement.resets");
    }

    // --- B2J state assertions ----------------------------------------------------------------

    private static void attributes(TalrorixSession session, UpdateAttributesPacket packet) {
        if (!self(session, packet.getRuntimeEntityId())) {
            return;
        }
        // null means the attribute was absent from this update.
        Float movement = null;
        Boolean sprintModifier = null;
        Float underwater = null;
        Float lava = null;
        for (AttributeData data : packet.getAttributes()) {
            switch (data.getName()) {
                case MOVEMENT -> {
                    movement = data.getValue();
                    // sprintModifier stays null with no modifiers, becomes false when modifiers
                    // lack the sprint id, and becomes true when any id matches, ignoring case.
                    if (data.getModifiers() != null && !data.getModifiers().isEmpty()) {
                        sprintModifier = false;
                        for (AttributeModifierData modifier : data.getModifiers()) {
                            if (SPRINT_MODIFIER_ID.equalsIgnoreCase(modifier.getId())) {
                                sprintModifier = true;
                            }
                        }
                    }
                }
                case UNDERWATER_MOVEMENT -> underwater = data.getValue();
                case LAVA_MOVEMENT -> lava = data.getValue();
                default -> { }
            }
        }
        // An update with none of the three attributes sends nothing.
        if (movement == null && underwater == null && lava == null) {
            return;
        }
        send(session, new MotorEvent.Attributes(
                movement, sprintModifier, underwater, lava, packet.getTick()));
    }

    private static void mobEffect(TalrorixSession session, MobEffectPacket packet) {
        if (!self(session, packet.getRuntimeEntityId())) {
            return;
        }
        switch (packet.getEvent()) {
            // Add and modify both forward amplifier and duration; remove sends zeros with the
            // removal flag set, and any other event is ignored.
            case ADD, MODIFY -> send(session, new MotorEvent.Effect(
                    packet.getEffectId(), packet.getAmplifier(), packet.getDuration(),
                    false, packet.getTick()));
            case REMOVE -> send(session, new MotorEvent.Effect(
                    packet.getEffectId(), 0, 0, true, packet.getTick()));
            default -> { }
        }
    }

    private static void actorData(TalrorixSession session, SetEntityDataPacket packet) {
        if (!self(session, packet.getRuntimeEntityId())) {
            return;
        }
        EnumMap<EntityFlag, Boolean> flags = packet.getMetadata().getFlags();
        // Null or empty flag maps end handling.
        if (flags == null || flags.isEmpty()) {
            return;
        }
        // A flag absent from the map stays null in the event.
        Boolean sprinting = flags.get(EntityFlag.SPRINTING);
        Boolean gliding = flags.get(EntityFlag.GLIDING);
        Boolean immobile = flags.get(EntityFlag.NO_AI);
        Boolean gravity = flags.get(EntityFlag.HAS_GRAVITY);
        // Pose flags are taken only from tick-stamped updates.
        boolean stamped = packet.getTick() != 0L;
        // With tick 0, these three stay null even when the flags are present.
        Boolean sneaking = stamped ? flags.get(EntityFlag.SNEAKING) : null;
        Boolean swimming = stamped ? flags.get(EntityFlag.SWIMMING) : null;
        Boolean crawling = stamped ? flags.get(EntityFlag.CRAWLING) : null;
        // Nothing is sent when all seven are null. This happens, for example, with only unrelated
        // flags, or with only pose flags at tick 0.
        if (sprinting == null && gliding == null && immobile == null && gravity == null
                && sneaking == null && swimming == null && crawling == null) {
            return;
        }
        send(session, new MotorEvent.ActorFlags(sprinting, gliding, immobile, gravity,
                sneaking, swimming, crawling, packet.getTick()));
    }

    private static void abilities(TalrorixSession session, UpdateAbilitiesPacket packet) {
        MovementSession movement = state(session);
        // A uniqueId of -1 accepts any entity's abilities; otherwise updates for other entities
        // are dropped.
        if (movement.uniqueId != -1L && packet.getUniqueEntityId() != movement.uniqueId) {
            return;
        }
        send(session, resolveAbilities(packet));
    }

    /** Folds the ability layers in layer-type order, later layers overriding; CACHE is skipped. */
    static MotorEvent.Abilities resolveAbilities(UpdateAbilitiesPacket packet) {
        boolean mayFly = false;
        boolean flying = false;
        boolean noClip = false;
        // Speeds used when no layer supplies a positive value.
        float flySpeed = 0.05F;
        float verticalFlySpeed = 1.0F;
        // Indexing by ordinal puts layers in type order; when two layers share a type, the later
        // one in the packet wins.
        AbilityLayer[] ordered = new AbilityLayer[AbilityLayer.Type.values().length];
        for (AbilityLayer layer : packet.getAbilityLayers()) {
            if (layer.getLayerType() != null) {
                ordered[layer.getLayerType().ordinal()] = layer;
            }
        }
        for (AbilityLayer layer : ordered) {
            if (layer == null || layer.getLayerType() == AbilityLayer.Type.CACHE) {
                continue;
            }
            // A layer changes an ability only when its set lists it. The value is then whether it
            // is in the values, so a later layer can turn it off.
            if (layer.getAbilitiesSet().contains(Ability.MAY_FLY)) {
                mayFly = layer.getAbilityValues().contains(Ability.MAY_FLY);
            }
            if (layer.getAbilitiesSet().contains(Ability.FLYING)) {
                flying = layer.getAbilityValues().contains(Ability.FLYING);
            }
            if (layer.getAbilitiesSet().contains(Ability.NO_CLIP)) {
                noClip = layer.getAbilityValues().contains(Ability.NO_CLIP);
            }
            // BASE layers always supply speeds, and other layers only when they list FLY_SPEED. A
            // non-positive speed never replaces the current one, so a BASE fly speed of 0 leaves
            // 0.05.
            if (layer.getAbilitiesSet().contains(Ability.FLY_SPEED)
                    || layer.getLayerType() == AbilityLayer.Type.BASE) {
                if (layer.getFlySpeed() > 0) {
                    flySpeed = layer.getFlySpeed();
                }
                if (layer.getVerticalFlySpeed() > 0) {
                    verticalFlySpeed = layer.getVerticalFlySpeed();
                }
            }
        }
        return new MotorEvent.Abilities(mayFly, flying, noClip, flySpeed, verticalFlySpeed);
    }
}
