package dev.talrorix.translate.pack.client;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/** A player's avatar state, plus the Bedrock skin texture extracted for it, if any. */
public final class BedrockAvatarRenderState extends AvatarRenderState {
    public final BedrockAvatarRenderer renderer;
    /**
     * Null when no Bedrock skin is known for the player. The vanilla skin is then used.
     */
    public Identifier texture;

    BedrockAvatarRenderState(BedrockAvatarRenderer renderer) {
        this.renderer = renderer;
    }
}
