// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Unlike the library class, equals here uses identity, not field values.
 */
public class ContainerSetDataPacket implements BedrockPacket {
    private byte windowId;
    private int property;
    private int value;

    public byte getWindowId() {
        return windowId;
    }

    public void setWindowId(byte windowId) {
        this.windowId = windowId;
    }

    public int getProperty() {
        return property;
    }

    public void setProperty(int property) {
        this.property = property;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ContainerSetDataPacket(windowId=" + windowId + ", property=" + property + ", value=" + value
                + ")";
    }
}
