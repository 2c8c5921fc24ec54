// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * No equals or hashCode, so equality is by identity, while the library's Lombok-generated equals
 * compares all five fields.
 */
public class PlayerUpdateEntityOverridesPacket implements BedrockPacket {
    private long entityUniqueId;
    private int propertyIndex;
    private UpdateType updateType;
    private Integer intValue;
    private Float floatValue;

    public long getEntityUniqueId() {
        return entityUniqueId;
    }

    public void setEntityUniqueId(long entityUniqueId) {
        this.entityUniqueId = entityUniqueId;
    }

    public int getPropertyIndex() {
        return propertyIndex;
    }

    public void setPropertyIndex(int propertyIndex) {
        this.propertyIndex = propertyIndex;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(UpdateType updateType) {
        this.updateType = updateType;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public void setIntValue(Integer intValue) {
        this.intValue = intValue;
    }

    public Float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(Float floatValue) {
        this.floatValue = floatValue;
    }

    public enum UpdateType {
        CLEAR_OVERRIDES, REMOVE_OVERRIDE, SET_INT_OVERRIDE, SET_FLOAT_OVERRIDE
    }

    @Override
    public String toString() {
        return "PlayerUpdateEntityOverridesPacket(entityUniqueId=" + entityUniqueId
                + ", propertyIndex=" + propertyIndex + ", updateType=" + updateType + ", intValue=" + intValue
                + ", floatValue=" + floatValue + ")";
    }
}
