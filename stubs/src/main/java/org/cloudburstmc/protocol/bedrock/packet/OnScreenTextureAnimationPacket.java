// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

/**
 * Equality here is by identity, unlike the library's field-based equals.
 */
public class OnScreenTextureAnimationPacket implements BedrockPacket {
    private long effectId;

    public long getEffectId() {
        return effectId;
    }

    public void setEffectId(long effectId) {
        this.effectId = effectId;
    }

    @Override
    public String toString() {
        return "OnScreenTextureAnimationPacket(effectId=" + effectId + ")";
    }
}
