// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.PredictionType;

/**
 * Unlike the library class, whose Lombok equals compares fields, equality here is by identity, and
 * no handle or getPacketType method is declared.
 */
public class CorrectPlayerMovePredictionPacket implements BedrockPacket {
    private PredictionType predictionType;
    private Vector3f position;
    private Vector3f delta;
    private Vector2f vehicleRotation;
    private Float vehicleAngularVelocity;
    private boolean onGround;
    private long tick;

    public PredictionType getPredictionType() {
        return predictionType;
    }

    public void setPredictionType(PredictionType predictionType) {
        this.predictionType = predictionType;
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
    }

    public Vector3f getDelta() {
        return delta;
    }

    public void setDelta(Vector3f delta) {
        this.delta = delta;
    }

    public Vector2f getVehicleRotation() {
        return vehicleRotation;
    }

    public void setVehicleRotation(Vector2f vehicleRotation) {
        this.vehicleRotation = vehicleRotation;
    }

    public Float getVehicleAngularVelocity() {
        return vehicleAngularVelocity;
    }

    public void setVehicleAngularVelocity(Float vehicleAngularVelocity) {
        this.vehicleAngularVelocity = vehicleAngularVelocity;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    @Override
    public String toString() {
        return "CorrectPlayerMovePredictionPacket(predictionType=" + predictionType + ", position=" + position
                + ", delta=" + delta + ", vehicleRotation=" + vehicleRotation
                + ", vehicleAngularVelocity=" + vehicleAngularVelocity + ", onGround=" + onGround
                + ", tick=" + tick + ")";
    }
}
