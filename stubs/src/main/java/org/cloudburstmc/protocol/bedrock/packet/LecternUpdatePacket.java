// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class LecternUpdatePacket implements BedrockPacket {
    private int page;
    private int totalPages;
    private Vector3i blockPosition;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    @Override
    public String toString() {
        return "LecternUpdatePacket(page=" + page + ", totalPages=" + totalPages
                + ", blockPosition=" + blockPosition + ")";
    }
}
