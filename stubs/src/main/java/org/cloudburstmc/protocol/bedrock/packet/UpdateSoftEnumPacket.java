// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.command.CommandEnumData;

public class UpdateSoftEnumPacket implements BedrockPacket {
    private CommandEnumData softEnum;
    private Type type;

    public CommandEnumData getSoftEnum() {
        return softEnum;
    }

    public void setSoftEnum(CommandEnumData softEnum) {
        this.softEnum = softEnum;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public enum Type {
        ADD, REMOVE, REPLACE
    }

    @Override
    public String toString() {
        return "UpdateSoftEnumPacket(softEnum=" + softEnum + ", type=" + type + ")";
    }
}
