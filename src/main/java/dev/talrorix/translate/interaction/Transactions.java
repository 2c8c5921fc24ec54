/*
 * Builds Bedrock packets for player interactions: item-use inventory transactions on a block or in
 * the air, item use on an entity, item release, arm swings and player block actions. Each builder
 * fills a new packet from its arguments and returns it unsent. The transaction builders set legacy
 * request id 0, and the builders whose packet has a hand field set the main hand. The int
 * constants are the action type codes for the three transaction kinds, the no-face value and the
 * inventory container id. block resolves a block runtime id through the session's codec registry
 * and falls back to a bare definition.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.session.TalrorixSession;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.PlayerActionType;
import org.cloudburstmc.protocol.bedrock.data.PlayerBlockActionData;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.HandSlot;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventorySource;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryTransactionType;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.ItemUseTransaction;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerActionPacket;
import org.cloudburstmc.protocol.common.DefinitionRegistry;

public final class Transactions {
    /**
     * Action types for ITEM_USE transactions, passed as actionType to itemUse or itemUseInAir.
     */
    public static final int USE_CLICK_BLOCK = 0;
    public static final int USE_CLICK_AIR = 1;
    public static final int USE_BREAK_BLOCK = 2;
    public static final int USE_AS_ATTACK = 3;

    /**
     * Action types for ITEM_USE_ON_ENTITY transactions built by onEntity.
     */
    public static final int ENTITY_INTERACT = 0;
    public static final int ENTITY_ATTACK = 1;

    /**
     * Action types for ITEM_RELEASE transactions built by release.
     */
    public static final int RELEASE = 0;
    public static final int RELEASE_USE = 1;

    /**
     * Face value for uses that target no block face, as in itemUseInAir.
     */
    public static final int FACE_NONE = 255;
    // Bedrock container id of the player's own inventory.
    public static final int CONTAINER_INVENTORY = 0;

    private Transactions() {}

    public static InventoryTransactionPacket itemUse(int actionType,
                                                     ItemUseTransaction.TriggerType trigger,
                                                     Vector3i blockPos,
                                                     int face,
                                                     int hotbarSlot,
                                                     ItemData held,
                                                     Vector3f playerPos,
                                                     Vector3f clickPos,
                                                     BlockDefinition block,
                                                     boolean predictedSuccess,
                                                     boolean cooldown,
                                                     ItemData heldAfter) {
        // Fills block position, face, click position and block definition from the arguments.
        // predictedSuccess becomes SUCCESS or FAILURE, and cooldown becomes 1 or 0.
        InventoryTransactionPacket packet = new InventoryTransactionPacket();
        packet.setLegacyRequestId(0);
        packet.setTransactionType(InventoryTransactionType.ITEM_USE);
        // A null heldAfter records no inventory change. Otherwise one action on the hotbar slot of
        // container CONTAINER_INVENTORY is recorded, going from held to heldAfter.
        if (heldAfter != null) {
            packet.getActions().add(new InventoryActionData(
                    InventorySource.fromContainerWindowId(CONTAINER_INVENTORY), hotbarSlot, held, heldAfter));
        }
        packet.setActionType(actionType);
        packet.setTriggerType(trigger);
        packet.setBlockPosition(blockPos);
        packet.setBlockFace(face);
        packet.setHotbarSlot(hotbarSlot);
        packet.setHand(HandSlot.MAINHAND);
        packet.setItemInHand(held);
        packet.setPlayerPosition(playerPos);
        packet.setClickPosition(clickPos);
        packet.setBlockDefinition(block);
        packet.setClientInteractPrediction(predictedSuccess
                ? ItemUseTransaction.PredictedResult.SUCCESS : ItemUseTransaction.PredictedResult.FAILURE);
        packet.setClientCooldownState(cooldown ? 1 : 0);
        return packet;
    }

    public static InventoryTransactionPacket itemUseInAir(int actionType,
                                                          ItemUseTransaction.TriggerType trigger,
                                                          int hotbarSlot,
                                                          ItemData held,
                                                          Vector3f playerPos,
                                                          boolean predictedSuccess,
                                                          boolean cooldown) {
        // An in-air use has no block, so it sends a zero block position, FACE_NONE, a zero click
        // position, a definition with runtime id 0 and no inventory action.
        return itemUse(actionType, trigger, Vector3i.ZERO, FACE_NONE, hotbarSlot, held,
                playerPos, Vector3f.ZERO, () -> 0, predictedSuccess, cooldown, null);
    }

    public static InventoryTransactionPacket onEntity(int actionType,
                                                      long targetRuntimeId,
                                                      int hotbarSlot,
                                                      ItemData held,
                                                      Vector3f playerPos,
                                                      Vector3f clickPos) {
        // Entity transactions carry the target's runtime id and no block fields. actionType is
        // expected to be ENTITY_INTERACT or ENTITY_ATTACK.
        InventoryTransactionPacket packet = new InventoryTransactionPacket();
        packet.setLegacyRequestId(0);
        packet.setTransactionType(InventoryTransactionType.ITEM_USE_ON_ENTITY);
        packet.setRuntimeEntityId(targetRuntimeId);
        packet.setActionType(actionType);
        packet.setHotbarSlot(hotbarSlot);
        packet.setHand(HandSlot.MAINHAND);
        packet.setItemInHand(held);
        packet.setPlayerPosition(playerPos);
        packet.setClickPosition(clickPos);
        return packet;
    }

    public static InventoryTransactionPacket release(int actionType,
                                                     int hotbarSlot,
                                                     ItemData held,
                                                     Vector3f headPos) {
        // Release transactions carry a head position instead of player and click positions.
        InventoryTransactionPacket packet = new InventoryTransactionPacket();
        packet.setLegacyRequestId(0);
        packet.setTransactionType(InventoryTransactionType.ITEM_RELEASE);
        packet.setActionType(actionType);
        packet.setHotbarSlot(hotbarSlot);
        packet.setHand(HandSlot.MAINHAND);
        packet.setItemInHand(held);
        packet.setHeadPosition(headPos);
        return packet;
    }

    public static AnimatePacket swing(long runtimeId, AnimatePacket.SwingSource source) {
        AnimatePacket packet = new AnimatePacket();
        packet.setAction(AnimatePacket.Action.SWING_ARM);
        packet.setRuntimeEntityId(runtimeId);
        // A plain swing sends zero for both the data and rowing time fields.
        packet.setData(0.0f);
        packet.setRowingTime(0.0f);
        packet.setSwingSource(source);
        packet.setHand(HandSlot.MAINHAND);
        return packet;
    }

    public static PlayerActionPacket action(long runtimeId,
                                            PlayerActionType type,
                                            Vector3i pos,
                                            Vector3i result,
                                            int face) {
        // Unlike blockAction, this packet names the acting entity and also carries a result
        // position.
        PlayerActionPacket packet = new PlayerActionPacket();
        packet.setRuntimeEntityId(runtimeId);
        packet.setAction(type);
        packet.setBlockPosition(pos);
        packet.setResultPosition(result);
        packet.setFace(face);
        return packet;
    }

    public static PlayerBlockActionData blockAction(PlayerActionType type,
                                                    Vector3i pos,
                                                    int face) {
        // Holds only the action, position and face, with no entity id or result position.
        PlayerBlockActionData data = new PlayerBlockActionData();
        data.setAction(type);
        data.setBlockPosition(pos);
        data.setFace(face);
        return data;
    }

    public static BlockDefinition block(TalrorixSession session, int runtimeId) {
        try {
            // A null registry or a failing lookup both end in the fallback below.
            DefinitionRegistry<BlockDefinition> registry = session.codecHelper().getBlockDefinitions();
            BlockDefinition def = registry == null ? null : registry.getDefinition(runtimeId);
            if (def != null) return def;
        } catch (RuntimeException ignored) {
            // Fall back to a bare definition carrying the runtime id.
        }
        // Fallback definition whose runtime id is the given one. Example: an id missing from the
        // registry, such as 12345, still yields a definition reporting 12345.
        return () -> runtimeId;
    }
}
