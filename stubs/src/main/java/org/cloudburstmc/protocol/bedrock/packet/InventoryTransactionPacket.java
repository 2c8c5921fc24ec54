// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.HandSlot;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.InventoryTransactionType;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.ItemUseTransaction;

/**
 * No equals or hashCode is defined in this stub, so two transactions holding the same fields are
 * still unequal and hash apart in sets and maps, unlike the library class, which compares them
 * field by field.
 */
public class InventoryTransactionPacket implements BedrockPacket {
    private int legacyRequestId;
    private InventoryTransactionType transactionType;
    private List<InventoryActionData> actions = new ArrayList<>();
    private int actionType;
    private ItemUseTransaction.TriggerType triggerType;
    private long runtimeEntityId;
    private Vector3i blockPosition;
    private int blockFace;
    private int hotbarSlot;
    private HandSlot hand;
    private ItemData itemInHand;
    private Vector3f playerPosition;
    private Vector3f clickPosition;
    private Vector3f headPosition;
    private BlockDefinition blockDefinition;
    private ItemUseTransaction.PredictedResult clientInteractPrediction;
    private int clientCooldownState;

    public int getLegacyRequestId() {
        return legacyRequestId;
    }

    public void setLegacyRequestId(int legacyRequestId) {
        this.legacyRequestId = legacyRequestId;
    }

    public InventoryTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(InventoryTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public List<InventoryActionData> getActions() {
        return actions;
    }

    public void setActions(List<InventoryActionData> actions) {
        this.actions = actions;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public ItemUseTransaction.TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(ItemUseTransaction.TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public int getBlockFace() {
        return blockFace;
    }

    public void setBlockFace(int blockFace) {
        this.blockFace = blockFace;
    }

    public int getHotbarSlot() {
        return hotbarSlot;
    }

    public void setHotbarSlot(int hotbarSlot) {
        this.hotbarSlot = hotbarSlot;
    }

    public HandSlot getHand() {
        return hand;
    }

    public void setHand(HandSlot hand) {
        this.hand = hand;
    }

    public ItemData getItemInHand() {
        return itemInHand;
    }

    public void setItemInHand(ItemData itemInHand) {
        this.itemInHand = itemInHand;
    }

    public Vector3f getPlayerPosition() {
        return playerPosition;
    }

    public void setPlayerPosition(Vector3f playerPosition) {
        this.playerPosition = playerPosition;
    }

    public Vector3f getClickPosition() {
        return clickPosition;
    }

    public void setClickPosition(Vector3f clickPosition) {
        this.clickPosition = clickPosition;
    }

    public Vector3f getHeadPosition() {
        return headPosition;
    }

    public void setHeadPosition(Vector3f headPosition) {
        this.headPosition = headPosition;
    }

    public BlockDefinition getBlockDefinition() {
        return blockDefinition;
    }

    public void setBlockDefinition(BlockDefinition blockDefinition) {
        this.blockDefinition = blockDefinition;
    }

    public ItemUseTransaction.PredictedResult getClientInteractPrediction() {
        return clientInteractPrediction;
    }

    public void setClientInteractPrediction(ItemUseTransaction.PredictedResult clientInteractPrediction) {
        this.clientInteractPrediction = clientInteractPrediction;
    }

    public int getClientCooldownState() {
        return clientCooldownState;
    }

    public void setClientCooldownState(int clientCooldownState) {
        this.clientCooldownState = clientCooldownState;
    }

    @Override
    public String toString() {
        return "InventoryTransactionPacket(legacyRequestId=" + legacyRequestId
                + ", transactionType=" + transactionType + ", actions=" + actions
                + ", actionType=" + actionType + ", triggerType=" + triggerType
                + ", runtimeEntityId=" + runtimeEntityId + ", blockPosition=" + blockPosition
                + ", blockFace=" + blockFace + ", hotbarSlot=" + hotbarSlot + ", hand=" + hand
                + ", itemInHand=" + itemInHand + ", playerPosition=" + playerPosition
                + ", clickPosition=" + clickPosition + ", headPosition=" + headPosition
                + ", blockDefinition=" + blockDefinition
                + ", clientInteractPrediction=" + clientInteractPrediction
                + ", clientCooldownState=" + clientCooldownState + ")";
    }
}
