// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.FurnaceOptions;

public class SetPlayerFurnaceOptionsPacket implements BedrockPacket {
    private FurnaceType type;
    private FurnaceOptions options;

    public FurnaceType getType() {
        return type;
    }

    public void setType(FurnaceType type) {
        this.type = type;
    }

    public FurnaceOptions getOptions() {
        return options;
    }

    public void setOptions(FurnaceOptions options) {
        this.options = options;
    }

    public enum FurnaceType {
        NONE, FURNACE, BLAST_FURNACE, SMOKER
    }

    @Override
    public String toString() {
        return "SetPlayerFurnaceOptionsPacket(type=" + type + ", options=" + options + ")";
    }
}
