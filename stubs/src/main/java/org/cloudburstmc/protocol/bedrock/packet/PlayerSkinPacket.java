// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.UUID;
import org.cloudburstmc.protocol.bedrock.data.skin.SerializedSkin;

/**
 * Equality is by identity here; the library's Lombok equals compares fields.
 */
public class PlayerSkinPacket implements BedrockPacket {
    private UUID uuid;
    private SerializedSkin skin;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public SerializedSkin getSkin() {
        return skin;
    }

    public void setSkin(SerializedSkin skin) {
        this.skin = skin;
    }

    @Override
    public String toString() {
        return "PlayerSkinPacket(uuid=" + uuid + ", skin=" + skin + ")";
    }
}
