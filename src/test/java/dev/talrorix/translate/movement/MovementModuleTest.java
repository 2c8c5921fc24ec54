/*
 * Checks how movement crosses the session in both directions: the client's motor simulation
 * reaches Bedrock as one PlayerAuthInputPacket per finished tick, and Bedrock corrections,
 * teleports and respawns come back to Java as MotorEvent payloads or position packets. The tests
 * share a spawned TestSession whose own entity id is 7, run MotorSimulation on the flat ground
 * from BedrockMotorTest, and read the last custom payload sent to Java to see which event the
 * session produced. One test runs the motor on a LocalPlayer carrying the mixin interfaces, which
 * needs the global client and current session set before and cleared after.
 */
package dev.talrorix.translate.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static dev.talrorix.physics.BedrockMotorTest.FLAT;

import dev.talrorix.TestSession;
import dev.talrorix.mixin.movement.AbstractClientPlayerInvoker;
import dev.talrorix.mixin.movement.EntityInvoker;
import dev.talrorix.mixin.movement.LivingEntityAccessor;
import dev.talrorix.mixin.movement.LocalPlayerInvoker;
import dev.talrorix.physics.MotorController;
import dev.talrorix.physics.MotorInput;
import dev.talrorix.physics.MotorPayloads;
import dev.talrorix.physics.MotorSimulation;
import dev.talrorix.session.SessionManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.PredictionType;
import org.cloudburstmc.protocol.bedrock.packet.CorrectPlayerMovePredictionPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.junit.jupiter.api.Test;

class MovementModuleTest {

    /**
     * Feet at x and z 0.5, y 64, resting on the ground; the start state shared by the walk and
     * correction tests.
     */
    private static MotorSimulation standing() {
        MotorSimulation sim = new MotorSimulation();
        sim.state.setPosition(0.5F, 64.0F, 0.5F);
        sim.state.onGround = true;
        return sim;
    }

    /**
     * Events reach the Java client as custom payloads; the last one sent is the newest event, and
     * its origin must be this exact session, compared by identity.
     */
    private static MotorEvent sentEvent(TestSession t) {
        List<ClientboundCustomPayloadPacket> sent = t.sentJava(ClientboundCustomPayloadPacket.class);
        MotorEventPayload payload = (MotorEventPayload) sent.getLast().payload();
        assertTrue(payload.origin() == t.session);
        return payload.event();
    }

    /**
     * Runtime and unique id are both 7, so Bedrock moves for 7 count as the player's own and those
     * for any other id, such as 8 below, do not.
     */
    private static TestSession spawned() {
        StartGamePacket start = new StartGamePacket();
        start.setRuntimeEntityId(7);
        start.setUniqueEntityId(7);
        return TestSession.spawned(start);
    }

    @Test
    void aMotorTickGoesOutAsTheTicksAuthInput() {
        TestSession t = spawned();

        // One tick of the Bedrock motor walking forward on flat ground, as the client runs it.
        MotorSimulation sim = standing();
        MotorInput in = new MotorInput();
        in.moveZ = 1.0F;
        in.rawMoveZ = 1.0F;
        sim.tick(1, in, FLAT);
        assertTrue(sim.state.z > 0.5F && sim.state.onGround);
        // Sending the motor payload alone builds no auth input; that happens only when the Java
        // client reports the end of its tick.
        t.java(new ServerboundCustomPayloadPacket(
                MotorPayloads.motor(1, sim.state, in, false, Input.EMPTY, Input.EMPTY)));
        assertTrue(t.sentBedrock(PlayerAuthInputPacket.class).isEmpty(), "held until the tick ends");

        t.java(new ServerboundClientTickEndPacket());
        List<PlayerAuthInputPacket> sent = t.sentBedrock(PlayerAuthInputPacket.class);
        assertEquals(1, sent.size());
        PlayerAuthInputPacket input = sent.getFirst();
        assertEquals(1, input.getTick());
        assertEquals(0.5F, input.getPosition().getX(), 1e-6F);
        // The position goes out at eye height: feet y 64 plus the 1.62001 eye offset.
        assertEquals(64.0F + 1.62001F, input.getPosition().getY(), 1e-4F);
        assertEquals(sim.state.z, input.getPosition().getZ(), 1e-6F);
        assertEquals(sim.state.velocity.z, input.getDelta().getZ(), 1e-6F);
        // The forward input moveZ of 1.0 appears as the motion's y component, and forward also
        // sets the UP flag checked next.
        assertEquals(1.0F, input.getMotion().getY(), 1e-6F);
        assertTrue(input.getInputData().containsAll(List.of(PlayerAuthInputData.UP,
                PlayerAuthInputData.BLOCK_BREAKING_DELAY_ENABLED)), input.getInputData().toString());

        // A tick with no motor payload sends nothing.
        t.java(new ServerboundClientTickEndPacket());
        // The earlier payload was used up by the first tick end, so it is not sent again.
        assertEquals(1, t.sentBedrock(PlayerAuthInputPacket.class).size());
    }

    /** The Java player as the mixins leave it: the members they expose answer plainly. */
    static final class MixedPlayer extends LocalPlayer implements LivingEntityAccessor, EntityInvoker,
            AbstractClientPlayerInvoker, LocalPlayerInvoker {
        /**
         * Built on the running Minecraft instance and the given level, with null for the other two
         * arguments.
         */
        MixedPlayer(ClientLevel level) { super(Minecraft.getInstance(), level, null, null); }
        /**
         * Each mixin member answers with a neutral value or does nothing, so the motor runs
         * without equipment effects, sounds, auto-jump or spin attacks.
         */
        @Override public EntityEquipment talrorix$equipment() { return equipment; }
        @Override public int talrorix$autoSpinAttackTicks() { return 0; }
        @Override public void talrorix$setLivingEntityFlag(int flag, boolean value) { }
        @Override public boolean talrorix$isHorizontalCollisionMinor(Vec3 movement) { return false; }
        @Override public MovementEmission talrorix$getMovementEmission() { return MovementEmission.NONE; }
        @Override public void talrorix$applyMovementEmissionAndPlaySound(MovementEmission e, Vec3 m, BlockPos p,
                BlockState s) { }
        @Override public void talrorix$applyEffectsFromBlocks() { }
        @Override public void talrorix$addWalkedDistance(float value) { }
        @Override public void talrorix$updateAutoJump(float xxa, float zza) { }
    }

    @Test
    void theJavaPlayerWalksAStepThroughTheMotor() {
        TestSession t = spawned();
        Minecraft mc = Minecraft.getInstance();
        // The motor reads the player and level from the global client, so both are set here and
        // cleared in the finally block for later tests.
        mc.level = new ClientLevel(null, Level.OVERWORLD, new DimensionType(true, -64, 384));
        MixedPlayer player = new MixedPlayer(mc.level);
        player.setPos(0.5, 64.0, 0.5);
        player.input = new ClientInput() { { moveVector = new Vec2(0f, 1f); } }; // forward held
        mc.player = player;
        // Makes t.session the current session while the motor runs; clearing it in finally keeps
        // it from carrying into other tests.
        SessionManager.setCurrent(t.session);
        try {
            // The Java client has no chunk here yet; the server's pending section under the feet holds the ground.
            MotorController.get().onEvent(new MotorEvent.Placeholders(new long[] {SectionPos.asLong(0, 3, 0)}), t.session);
            // runMotor returns true here, and the player's own z afterwards shows the step was
            // applied to the Java entity.
            assertTrue(MotorController.get().runMotor(player));
            assertTrue(player.getZ() > 0.5, "walked forward to z " + player.getZ());
        } finally {
            SessionManager.clearCurrent(t.session);
            mc.player = null;
            mc.level = null;
        }
    }

    @Test
    void aServerCorrectionMovesTheMotorAndReplaysTheLaterTicks() {
        TestSession t = spawned();
        MotorSimulation sim = standing();
        // Five ticks with no input leave the simulation standing still, with ticks 1 to 5 recorded
        // so the correction can go back to tick 3.
        for (long tick = 1; tick <= 5; tick++) sim.tick(tick, new MotorInput(), FLAT);

        // The server puts the player (eye position) two blocks up at tick 3, falling.
        CorrectPlayerMovePredictionPacket correction = new CorrectPlayerMovePredictionPacket();
        correction.setPredictionType(PredictionType.PLAYER);
        // The corrected position is an eye position; 67.62001 minus the eye offset puts the feet
        // at 66.
        correction.setPosition(Vector3f.from(1.5F, 66.0F + 1.62001F, 2.5F));
        correction.setDelta(Vector3f.from(0.0F, -0.2F, 0.0F));
        correction.setOnGround(false);
        correction.setTick(3);
        t.bedrock(correction);

        MotorEvent.Correction event = (MotorEvent.Correction) sentEvent(t);
        assertFalse(event.vehicle());
        assertEquals(66.0F, event.y(), 1e-4F);
        assertEquals(3, event.tick());
        // Tick 3 is already past, so the correction applies at once and the ticks after it are run
        // again.
        assertEquals(MotorSimulation.Outcome.NOW, sim.receive(event, FLAT));
        // Ticks 4 and 5 are simulated again from the corrected state: 0.2 down, then 0.2744.
        assertEquals(2, sim.replayedTicks());
        // x and z keep the corrected 1.5 and 2.5 because the replayed ticks have no horizontal
        // input.
        assertEquals(1.5F, sim.state.x, 1e-6F);
        assertEquals(2.5F, sim.state.z, 1e-6F);
        // The second step follows from gravity on the corrected delta, (-0.2 - 0.08) * 0.98 =
        // -0.2744, so y ends at 66 - 0.2 - 0.2744 = 65.5256.
        assertEquals(66.0F - 0.2F - 0.2744F, sim.state.y, 1e-4F);
        assertFalse(sim.state.onGround);
    }

    @Test
    void serverPositionRules() {
        TestSession t = spawned();
        // Counting Java packets first lets the check below prove the two dropped packets sent
        // nothing at all.
        int before = t.toJava.size();

        // A non-finite correction and a move for another entity are dropped.
        CorrectPlayerMovePredictionPacket bad = new CorrectPlayerMovePredictionPacket();
        bad.setPosition(Vector3f.from(Float.NaN, 64.0F, 0.0F));
        t.bedrock(bad);
        MovePlayerPacket other = new MovePlayerPacket();
        other.setRuntimeEntityId(8);
        other.setPosition(Vector3f.from(0.0F, 70.0F, 0.0F));
        other.setMode(MovePlayerPacket.Mode.TELEPORT);
        t.bedrock(other);
        assertEquals(before, t.toJava.size());

        // A vehicle correction keeps its y; a teleport of the player becomes a hard, handled teleport.
        CorrectPlayerMovePredictionPacket vehicle = new CorrectPlayerMovePredictionPacket();
        vehicle.setPredictionType(PredictionType.VEHICLE);
        vehicle.setPosition(Vector3f.from(0.0F, 70.0F, 0.0F));
        t.bedrock(vehicle);
        // Unlike the player correction, the vehicle's y of 70 is not lowered by the eye offset.
        assertEquals(70.0F, ((MotorEvent.Correction) sentEvent(t)).y());
        MovePlayerPacket self = new MovePlayerPacket();
        self.setRuntimeEntityId(7);
        self.setPosition(Vector3f.from(3.0F, 70.0F + 1.62001F, 4.0F));
        self.setMode(MovePlayerPacket.Mode.TELEPORT);
        t.bedrock(self);
        MotorEvent.Teleport teleport = (MotorEvent.Teleport) sentEvent(t);
        // The player's teleport is reported at feet height: 71.62001 minus 1.62001 gives 70.
        assertEquals(70.0F, teleport.y(), 1e-4F);
        assertTrue(teleport.handled() && !teleport.soft());

        // A respawn moves the Java player to the feet position; its acceptance is swallowed once.
        RespawnPacket respawn = new RespawnPacket();
        respawn.setState(RespawnPacket.State.SERVER_READY);
        respawn.setPosition(Vector3f.from(8.5F, 80.0F + 1.62001F, -2.5F));
        // A SERVER_READY respawn yields both a Java position packet at the feet position and a
        // Reset event for the motor.
        t.bedrock(respawn);
        ClientboundPlayerPositionPacket position = t.sentJava(ClientboundPlayerPositionPacket.class).getLast();
        assertEquals(80.0, position.change().position().y, 1e-4);
        assertEquals(8.5, position.change().position().x, 1e-6);
        assertTrue(sentEvent(t) instanceof MotorEvent.Reset);
        // The position packet's id links the two calls: the first acceptance with it is consumed
        // by the session, a second with the same id is not.
        assertTrue(t.session.registry().dispatchJavaConsumed(t.session,
                new ServerboundAcceptTeleportationPacket(position.id())));
        assertFalse(t.session.registry().dispatchJavaConsumed(t.session,
                new ServerboundAcceptTeleportationPacket(position.id())));
    }
}
