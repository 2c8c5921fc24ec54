// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;

/**
 * Equality is by identity in this stub, unlike the CloudburstMC library, which compares packets by
 * field.
 */
public class UpdateAttributesPacket implements BedrockPacket {
    private long runtimeEntityId;
    private List<AttributeData> attributes = new ArrayList<>();
    private long tick;

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public List<AttributeData> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeData> attributes) {
        this.attributes = attributes;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    @Override
    public String toString() {
        return "UpdateAttributesPacket(runtimeEntityId=" + runtimeEntityId + ", attributes=" + attributes
                + ", tick=" + tick + ")";
    }
}
