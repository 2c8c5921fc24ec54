// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.entity;

public class EntityLinkData {
    private final long from;
    private final long to;
    private final Type type;
    private final boolean immediate;
    private final boolean riderInitiated;
    private final float vehicleAngularVelocity;

    public EntityLinkData(long from, long to, Type type, boolean immediate, boolean riderInitiated, float vehicleAngularVelocity) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.immediate = immediate;
        this.riderInitiated = riderInitiated;
        this.vehicleAngularVelocity = vehicleAngularVelocity;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    public Type getType() {
        return type;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public boolean isRiderInitiated() {
        return riderInitiated;
    }

    public float getVehicleAngularVelocity() {
        return vehicleAngularVelocity;
    }

    public enum Type {
        REMOVE, RIDER, PASSENGER
    }
}
