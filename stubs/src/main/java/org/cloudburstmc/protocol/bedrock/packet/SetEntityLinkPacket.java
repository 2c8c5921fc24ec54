// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;

public class SetEntityLinkPacket implements BedrockPacket {
    private EntityLinkData entityLink;

    public EntityLinkData getEntityLink() {
        return entityLink;
    }

    public void setEntityLink(EntityLinkData entityLink) {
        this.entityLink = entityLink;
    }

    @Override
    public String toString() {
        return "SetEntityLinkPacket(entityLink=" + entityLink + ")";
    }
}
