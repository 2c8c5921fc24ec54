/*
 * Exercises the translation of Java player interactions into Bedrock packets: block breaking,
 * using an item on a block, and attacking entities. Sessions start from a StartGamePacket through
 * spawned, which fixes the player's runtime id at 7 and chooses server-authoritative or legacy
 * breaking. Block actions are queued and leave only inside the PlayerAuthInputPacket written when
 * a tick ends. endTick therefore sends the motor payload and the tick-end packet, then returns the
 * last auth input. Swings, transactions and block-change acks go out at once and are read straight
 * from the session.
 */
package dev.talrorix.translate.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.physics.MotorInput;
import dev.talrorix.physics.MotorPayloads;
import dev.talrorix.physics.MotorState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.GameType;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.PlayerBlockActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryTransactionType;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerGameTypePacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.junit.jupiter.api.Test;

class InteractionModuleTest {

    static final BlockPos POS = new BlockPos(1, 63, 2);
    static final Vector3i BPOS = Vector3i.from(1, 63, 2);

    /**
     * The flag chooses between the server-authoritative breaking path and the legacy one, which
     * finishes with a break transaction.
     */
    private static TestSession spawned(boolean serverAuthBreaking) {
        StartGamePacket start = new StartGamePacket();
        start.setRuntimeEntityId(7);
        start.setUniqueEntityId(7);
        start.setServerAuthoritativeBlockBreaking(serverAuthBreaking);
        start.setPlayerGameType(GameType.SURVIVAL);
        return TestSession.spawned(start);
    }

    /** Ends a client tick as the client does: the motor's payload, then the tick end. */
    private static PlayerAuthInputPacket endTick(TestSession t) {
        // A default motor state and empty inputs are enough, since the tests read only the block
        // actions and input flags of the resulting auth input.
        t.java(new ServerboundCustomPayloadPacket(MotorPayloads.motor(1, new MotorState(), new MotorInput(),
                false, Input.EMPTY, Input.EMPTY)));
        t.java(new ServerboundClientTickEndPacket());
        // The tick's auth input is the last one sent after the tick-end packet.
        return t.sentBedrock(PlayerAuthInputPacket.class).getLast();
    }

    /**
     * Renders each block action as ACTION@position/face, so a whole tick compares as a list of
     * strings.
     */
    private static List<String> actions(PlayerAuthInputPacket input) {
        return input.getPlayerActions().stream().map(InteractionModuleTest::describe).toList();
    }

    private static String describe(PlayerBlockActionData a) {
        return a.getAction() + "@" + a.getBlockPosition() + "/" + a.getFace();
    }

    @Test
    void breakingABlockGoesOutAsBlockActionsOfTheTicksAuthInput() {
        TestSession t = spawned(true);
        t.java(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                POS, Direction.UP, 5));
        // The swing goes out as soon as the start arrives, tagged MINE, with the runtime id 7
        // given at spawn.
        AnimatePacket swing = t.sentBedrock(AnimatePacket.class).getLast();
        assertEquals(AnimatePacket.SwingSource.MINE, swing.getSwingSource());
        assertEquals(7, swing.getRuntimeEntityId());
        PlayerAuthInputPacket first = endTick(t);
        assertTrue(first.getInputData().contains(PlayerAuthInputData.PERFORM_BLOCK_ACTIONS));
        // Direction.UP is expected as face 1.
        assertEquals(List.of("START_BREAK@" + BPOS + "/1"), actions(first));

        t.java(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                POS, Direction.UP, 6));
        // The stop expands into a continue and a predicted destroy, both at the same block and
        // face.
        assertEquals(List.of("BLOCK_CONTINUE_DESTROY@" + BPOS + "/1", "BLOCK_PREDICT_DESTROY@" + BPOS + "/1"),
                actions(endTick(t)));
        // Both sequences are acknowledged to the Java client; nothing is left for the next tick.
        assertEquals(List.of(5, 6), t.sentJava(ClientboundBlockChangedAckPacket.class).stream()
                .map(ClientboundBlockChangedAckPacket::sequence).toList());
        // A tick with nothing queued sends no actions and no PERFORM_BLOCK_ACTIONS flag, so the
        // queue is emptied after each tick.
        PlayerAuthInputPacket idle = endTick(t);
        assertTrue(idle.getPlayerActions().isEmpty());
        assertFalse(idle.getInputData().contains(PlayerAuthInputData.PERFORM_BLOCK_ACTIONS));
    }

    @Test
    void usingAnItemOnABlockSendsTheUseOnActionAndTransaction() {
        TestSession t = spawned(true);
        // The hit lands at (1.5, 64.0, 2.25) on the top face of block (1, 63, 2).
        t.java(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(1.5, 64.0, 2.25), Direction.UP, POS, false), 3));

        PlayerActionPacket start = t.sentBedrock(PlayerActionPacket.class).getLast();
        assertEquals(PlayerActionType.START_ITEM_USE_ON, start.getAction());
        assertEquals(BPOS, start.getBlockPosition());
        // The result position is the block moved one step along the face: (1, 63 + 1, 2).
        assertEquals(Vector3i.from(1, 64, 2), start.getResultPosition());
        InventoryTransactionPacket use = t.sentBedrock(InventoryTransactionPacket.class).getLast();
        assertEquals(InventoryTransactionType.ITEM_USE, use.getTransactionType());
        assertEquals(Transactions.USE_CLICK_BLOCK, use.getActionType());
        assertEquals(BPOS, use.getBlockPosition());
        assertEquals(1, use.getBlockFace());
        // The click position is the hit relative to the block corner: (1.5 − 1, 64 − 63, 2.25 − 2)
        // = (0.5, 1.0, 0.25).
        assertEquals(Vector3f.from(0.5F, 1.0F, 0.25F), use.getClickPosition());
        // The use's sequence 3 is acknowledged to the Java client.
        assertEquals(3, t.sentJava(ClientboundBlockChangedAckPacket.class).getLast().sequence());
    }

    @Test
    void attackingAnEntityHitsItsBedrockRuntimeId() {
        TestSession t = spawned(true);
        AddEntityPacket cow = new AddEntityPacket();
        cow.setIdentifier("minecraft:cow");
        cow.setUniqueEntityId(20);
        cow.setRuntimeEntityId(21);
        cow.setPosition(Vector3f.from(2.5F, 64.0F, 2.5F));
        t.bedrock(cow);
        // The Java id is whatever the session assigned when it forwarded the cow, so it is read
        // back rather than assumed.
        int javaId = t.sentJava(ClientboundAddEntityPacket.class).getLast().id();

        t.java(new ServerboundAttackPacket(javaId));
        assertEquals(AnimatePacket.SwingSource.ATTACK, t.sentBedrock(AnimatePacket.class).getLast().getSwingSource());
        InventoryTransactionPacket hit = t.sentBedrock(InventoryTransactionPacket.class).getLast();
        assertEquals(InventoryTransactionType.ITEM_USE_ON_ENTITY, hit.getTransactionType());
        assertEquals(Transactions.ENTITY_ATTACK, hit.getActionType());
        // The transaction names the cow by runtime id 21, not by its unique id 20.
        assertEquals(21, hit.getRuntimeEntityId());
    }

    @Test
    void breakingAndAttackRules() {
        // Legacy breaking: the finish is an item-use break transaction, then stop, continue and abort.
        TestSession legacy = spawned(false);
        legacy.java(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                POS, Direction.NORTH, 1));
        // Direction.NORTH is expected as face 2.
        assertEquals(List.of("START_BREAK@" + BPOS + "/2"), actions(endTick(legacy)));
        legacy.java(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                POS, Direction.NORTH, 2));
        // In legacy mode the stop sends a break transaction at once, outside the tick's auth
        // input.
        InventoryTransactionPacket broke = legacy.sentBedrock(InventoryTransactionPacket.class).getLast();
        assertEquals(Transactions.USE_BREAK_BLOCK, broke.getActionType());
        assertEquals(BPOS, broke.getBlockPosition());
        // The next tick then carries a stop at the zero position with face 0, a continue at the
        // block, and an abort with face 0.
        assertEquals(List.of("STOP_BREAK@" + Vector3i.ZERO + "/0", "CONTINUE_BREAK@" + BPOS + "/2",
                "ABORT_BREAK@" + BPOS + "/0"), actions(endTick(legacy)));

        TestSession t = spawned(true);
        // An abort goes out at the end of its tick.
        t.java(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                POS, Direction.UP, 1));
        t.java(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK,
                POS, Direction.UP, 0));
        // A start and an abort in the same tick both go out, in the order they arrived.
        assertEquals(List.of("START_BREAK@" + BPOS + "/1", "ABORT_BREAK@" + BPOS + "/0"), actions(endTick(t)));

        // An attack on an unknown entity is a missed swing, and only one swing a tick goes out.
        int swings = t.sentBedrock(AnimatePacket.class).size();
        t.java(new ServerboundAttackPacket(12345));
        t.java(new ServerboundAttackPacket(12345));
        // Two attacks on an id the session does not know add only one swing between them.
        assertEquals(swings + 1, t.sentBedrock(AnimatePacket.class).size());
        // The missed attack reaches the server as the MISSED_SWING flag of the tick's auth input.
        assertTrue(endTick(t).getInputData().contains(PlayerAuthInputData.MISSED_SWING));

        // A spectator may not mine: the start is refused and its sequence reverted.
        SetPlayerGameTypePacket spectator = new SetPlayerGameTypePacket();
        // The game type is sent by its ordinal.
        spectator.setGamemode(GameType.SPECTATOR.ordinal());
        t.bedrock(spectator);
        t.java(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                POS, Direction.UP, 9));
        // The refused start's sequence 9 is still acknowledged, and no start action reaches the
        // next tick.
        assertEquals(9, t.sentJava(ClientboundBlockChangedAckPacket.class).getLast().sequence());
        assertTrue(endTick(t).getPlayerActions().isEmpty());
    }
}
