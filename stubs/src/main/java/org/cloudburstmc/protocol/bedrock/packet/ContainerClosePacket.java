// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerType;

/**
 * Unlike the library class, equals here uses identity, not the id, type and flag.
 */
public class ContainerClosePacket implements BedrockPacket {
    private byte id;
    private ContainerType type;
    private boolean serverInitiated;

    public byte getId() {
        return id;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public ContainerType getType() {
        return type;
    }

    public void setType(ContainerType type) {
        this.type = type;
    }

    public boolean isServerInitiated() {
        return serverInitiated;
    }

    public void setServerInitiated(boolean serverInitiated) {
        this.serverInitiated = serverInitiated;
    }

    @Override
    public String toString() {
        return "ContainerClosePacket(id=" + id + ", type=" + type + ", serverInitiated=" + serverInitiated
                + ")";
    }
}
