// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.LevelEventType;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class LevelEventGenericPacket implements BedrockPacket {
    private LevelEventType type;
    private Object tag;

    public LevelEventType getType() {
        return type;
    }

    public void setType(LevelEventType type) {
        this.type = type;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "LevelEventGenericPacket(type=" + type + ", tag=" + tag + ")";
    }
}
