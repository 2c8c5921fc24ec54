// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.nbt.NbtMap;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class JigsawStructureDataPacket implements BedrockPacket {
    private NbtMap jigsawStructureDataTag;

    public NbtMap getJigsawStructureDataTag() {
        return jigsawStructureDataTag;
    }

    public void setJigsawStructureDataTag(NbtMap jigsawStructureDataTag) {
        this.jigsawStructureDataTag = jigsawStructureDataTag;
    }

    @Override
    public String toString() {
        return "JigsawStructureDataPacket(jigsawStructureDataTag=" + jigsawStructureDataTag + ")";
    }
}
