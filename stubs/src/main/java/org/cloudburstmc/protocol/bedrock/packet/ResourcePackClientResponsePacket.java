// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Packets compare by identity here, unlike the library's field-based equals.
 */
public class ResourcePackClientResponsePacket implements BedrockPacket {
    private Status status;
    private List<String> packIds = new ArrayList<>();

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<String> getPackIds() {
        return packIds;
    }

    public void setPackIds(List<String> packIds) {
        this.packIds = packIds;
    }

    public enum Status {
        NONE, REFUSED, SEND_PACKS, HAVE_ALL_PACKS, COMPLETED
    }

    @Override
    public String toString() {
        return "ResourcePackClientResponsePacket(status=" + status + ", packIds=" + packIds + ")";
    }
}
