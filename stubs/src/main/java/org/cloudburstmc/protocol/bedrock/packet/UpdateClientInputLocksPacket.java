// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class UpdateClientInputLocksPacket implements BedrockPacket {
    private int lockComponentData;

    public int getLockComponentData() {
        return lockComponentData;
    }

    public void setLockComponentData(int lockComponentData) {
        this.lockComponentData = lockComponentData;
    }

    @Override
    public String toString() {
        return "UpdateClientInputLocksPacket(lockComponentData=" + lockComponentData + ")";
    }
}
