// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.MovementEffectType;

/**
 * Unlike the library class, this stub has no field-based equals and overrides neither handle nor
 * getPacketType.
 */
public class MovementEffectPacket implements BedrockPacket {
    private long entityRuntimeId;
    private MovementEffectType effectType;
    private int duration;
    private long tick;

    public long getEntityRuntimeId() {
        return entityRuntimeId;
    }

    public void setEntityRuntimeId(long entityRuntimeId) {
        this.entityRuntimeId = entityRuntimeId;
    }

    public MovementEffectType getEffectType() {
        return effectType;
    }

    public void setEffectType(MovementEffectType effectType) {
        this.effectType = effectType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    @Override
    public String toString() {
        return "MovementEffectPacket(entityRuntimeId=" + entityRuntimeId + ", effectType=" + effectType
                + ", duration=" + duration + ", tick=" + tick + ")";
    }
}
