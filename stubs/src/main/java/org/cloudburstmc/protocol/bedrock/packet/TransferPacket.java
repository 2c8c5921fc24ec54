// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.TransferPlayerUIOptions;

/**
 * No equals or hashCode here, so equal field values still give unequal packets in this stub,
 * unlike the CloudburstMC library, which compares packets by field.
 */
public class TransferPacket implements BedrockPacket {
    private String address;
    private int port;
    private boolean reloadWorld;
    private TransferPlayerUIOptions transferPlayerUIOptions;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isReloadWorld() {
        return reloadWorld;
    }

    public void setReloadWorld(boolean reloadWorld) {
        this.reloadWorld = reloadWorld;
    }

    public TransferPlayerUIOptions getTransferPlayerUIOptions() {
        return transferPlayerUIOptions;
    }

    public void setTransferPlayerUIOptions(TransferPlayerUIOptions transferPlayerUIOptions) {
        this.transferPlayerUIOptions = transferPlayerUIOptions;
    }

    @Override
    public String toString() {
        return "TransferPacket(address=" + address + ", port=" + port + ", reloadWorld=" + reloadWorld
                + ", transferPlayerUIOptions=" + transferPlayerUIOptions + ")";
    }
}
