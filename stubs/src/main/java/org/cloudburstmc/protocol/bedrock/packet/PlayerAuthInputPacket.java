// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.ClientPlayMode;
import org.cloudburstmc.protocol.bedrock.data.InputInteractionModel;
import org.cloudburstmc.protocol.bedrock.data.InputMode;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.cloudburstmc.protocol.bedrock.data.PlayerBlockActionData;
import org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request.ItemStackRequest;
import org.cloudburstmc.protocol.bedrock.data.inventory.transaction.ItemUseTransaction;

/**
 * No equals or hashCode is defined, so packets compare by identity, while the library's
 * Lombok-generated equals and hashCode use every field.
 */
public class PlayerAuthInputPacket implements BedrockPacket {
    private Vector3f rotation;
    private Vector3f position;
    private Vector2f motion;
    private Set<PlayerAuthInputData> inputData = EnumSet.noneOf(PlayerAuthInputData.class);
    private InputMode inputMode;
    private ClientPlayMode playMode;
    private InputInteractionModel inputInteractionModel;
    private Vector2f interactRotation;
    private long tick;
    private Vector3f delta;
    private ItemUseTransaction itemUseTransaction;
    private ItemStackRequest itemStackRequest;
    private List<PlayerBlockActionData> playerActions = new ArrayList<>();
    private Vector2f analogMoveVector;
    private Vector3f cameraOrientation;
    private Vector2f rawMoveVector;
    private long predictedVehicle;
    private Vector2f vehicleRotation;

    public Vector3f getRotation() {
        return rotation;
    }

    public void setRotation(Vector3f rotation) {
        this.rotation = rotation;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public Vector2f getMotion() {
        return motion;
    }

    public void setMotion(Vector2f motion) {
        this.motion = motion;
    }

    public Set<PlayerAuthInputData> getInputData() {
        return inputData;
    }

    public void setInputData(Set<PlayerAuthInputData> inputData) {
        this.inputData = inputData;
    }

    public InputMode getInputMode() {
        return inputMode;
    }

    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public ClientPlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(ClientPlayMode playMode) {
        this.playMode = playMode;
    }

    public InputInteractionModel getInputInteractionModel() {
        return inputInteractionModel;
    }

    public void setInputInteractionModel(InputInteractionModel inputInteractionModel) {
        this.inputInteractionModel = inputInteractionModel;
    }

    public Vector2f getInteractRotation() {
        return interactRotation;
    }

    public void setInteractRotation(Vector2f interactRotation) {
        this.interactRotation = interactRotation;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public Vector3f getDelta() {
        return delta;
    }

    public void setDelta(Vector3f delta) {
        this.delta = delta;
    }

    public ItemUseTransaction getItemUseTransaction() {
        return itemUseTransaction;
    }

    public void setItemUseTransaction(ItemUseTransaction itemUseTransaction) {
        this.itemUseTransaction = itemUseTransaction;
    }

    public ItemStackRequest getItemStackRequest() {
        return itemStackRequest;
    }

    public void setItemStackRequest(ItemStackRequest itemStackRequest) {
        this.itemStackRequest = itemStackRequest;
    }

    public List<PlayerBlockActionData> getPlayerActions() {
        return playerActions;
    }

    public void setPlayerActions(List<PlayerBlockActionData> playerActions) {
        this.playerActions = playerActions;
    }

    public Vector2f getAnalogMoveVector() {
        return analogMoveVector;
    }

    public void setAnalogMoveVector(Vector2f analogMoveVector) {
        this.analogMoveVector = analogMoveVector;
    }

    public Vector3f getCameraOrientation() {
        return cameraOrientation;
    }

    public void setCameraOrientation(Vector3f cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    public Vector2f getRawMoveVector() {
        return rawMoveVector;
    }

    public void setRawMoveVector(Vector2f rawMoveVector) {
        this.rawMoveVector = rawMoveVector;
    }

    public long getPredictedVehicle() {
        return predictedVehicle;
    }

    public void setPredictedVehicle(long predictedVehicle) {
        this.predictedVehicle = predictedVehicle;
    }

    public Vector2f getVehicleRotation() {
        return vehicleRotation;
    }

    public void setVehicleRotation(Vector2f vehicleRotation) {
        this.vehicleRotation = vehicleRotation;
    }

    @Override
    public String toString() {
        return "PlayerAuthInputPacket(rotation=" + rotation + ", position=" + position + ", motion=" + motion
                + ", inputData=" + inputData + ", inputMode=" + inputMode + ", playMode=" + playMode
                + ", inputInteractionModel=" + inputInteractionModel
                + ", interactRotation=" + interactRotation + ", tick=" + tick + ", delta=" + delta
                + ", itemUseTransaction=" + itemUseTransaction + ", itemStackRequest=" + itemStackRequest
                + ", playerActions=" + playerActions + ", analogMoveVector=" + analogMoveVector
                + ", cameraOrientation=" + cameraOrientation + ", rawMoveVector=" + rawMoveVector
                + ", predictedVehicle=" + predictedVehicle + ", vehicleRotation=" + vehicleRotation + ")";
    }
}
