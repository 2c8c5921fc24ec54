// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.transaction;

import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import java.util.*;

public class ItemUseTransaction {
    private int legacyRequestId;
    private List<InventoryActionData> actions = new ArrayList<>();
    private int actionType;
    private TriggerType triggerType;
    private Vector3i blockPosition;
    private int blockFace;
    private int hotbarSlot;
    private ItemData itemInHand;
    private Vector3f playerPosition;
    private Vector3f clickPosition;
    private BlockDefinition blockDefinition;
    private PredictedResult clientInteractPrediction;
    private int clientCooldownState;

    public ItemUseTransaction() {
    }

    public int getLegacyRequestId() {
        return legacyRequestId;
    }

    public void setLegacyRequestId(int legacyRequestId) {
        this.legacyRequestId = legacyRequestId;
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

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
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

    public BlockDefinition getBlockDefinition() {
        return blockDefinition;
    }

    public void setBlockDefinition(BlockDefinition blockDefinition) {
        this.blockDefinition = blockDefinition;
    }

    public PredictedResult getClientInteractPrediction() {
        return clientInteractPrediction;
    }

    public void setClientInteractPrediction(PredictedResult clientInteractPrediction) {
        this.clientInteractPrediction = clientInteractPrediction;
    }

    public int getClientCooldownState() {
        return clientCooldownState;
    }

    public void setClientCooldownState(int clientCooldownState) {
        this.clientCooldownState = clientCooldownState;
    }

    public enum TriggerType {
        UNKNOWN, PLAYER_INPUT, SIMULATION_TICK
    }

    public enum PredictedResult {
        FAILURE, SUCCESS
    }
}
