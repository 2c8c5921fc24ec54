// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.EnumSet;
import java.util.Set;

/**
 * Unlike the library class, this stub has no field-based equals or hashCode, so two deltas with
 * the same flags and values are unequal; it also overrides neither handle nor getPacketType.
 */
public class MoveEntityDeltaPacket implements BedrockPacket {
    private long runtimeEntityId;
    private Set<Flag> flags = EnumSet.noneOf(Flag.class);
    private float x;
    private float y;
    private float z;
    private float pitch;
    private float yaw;
    private float headYaw;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public Set<Flag> getFlags() {
        return flags;
    }

    public void setFlags(Set<Flag> flags) {
        this.flags = flags;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getHeadYaw() {
        return headYaw;
    }

    public void setHeadYaw(float headYaw) {
        this.headYaw = headYaw;
    }

    public boolean isOnGround() {
        return flags.contains(Flag.ON_GROUND);
    }

    public boolean isForceMove() {
        return flags.contains(Flag.FORCE_MOVE_LOCAL_ENTITY);
    }

    public boolean isForceCompletion() {
        return flags.contains(Flag.TELEPORTING);
    }

    public enum Flag {
        HAS_X, HAS_Y, HAS_Z, HAS_PITCH, HAS_YAW, HAS_HEAD_YAW, ON_GROUND, TELEPORTING,
        FORCE_MOVE_LOCAL_ENTITY
    }

    @Override
    public String toString() {
        return "MoveEntityDeltaPacket(runtimeEntityId=" + runtimeEntityId + ", flags=" + flags + ", x=" + x
                + ", y=" + y + ", z=" + z + ", pitch=" + pitch + ", yaw=" + yaw + ", headYaw=" + headYaw + ")";
    }
}
