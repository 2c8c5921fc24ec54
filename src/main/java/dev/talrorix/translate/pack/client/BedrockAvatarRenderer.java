/*
 * Renders players through the vanilla avatar renderer, with its model swapped for a
 * BedrockPlayerModel over the given part tree. Each extract looks up the player's skin texture by
 * UUID in SkinModels and stores it on a BedrockAvatarRenderState. getTextureLocation prefers that
 * stored texture over the vanilla one. First-person hands take the local player's known skin in
 * the same way, falling back to the texture the engine passes.
 */
package dev.talrorix.translate.pack.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/**
 * Renders players with their Bedrock skin: the vanilla player renderer with a
 * {@link BedrockPlayerModel} built from the given model tree, and the skin texture looked up
 * per player.
 */
public final class BedrockAvatarRenderer extends AvatarRenderer<AbstractClientPlayer> {

    public BedrockAvatarRenderer(EntityRendererProvider.Context context, ModelPart root, boolean slim) {
        super(context, slim);
        // Overwrites the model the super constructor set, so every render path draws the Bedrock
        // tree.
        model = new BedrockPlayerModel(root, slim);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new BedrockAvatarRenderState(this);
    }

    @Override
    public void extractRenderState(AbstractClientPlayer entity, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // The guard only matters for states not made by createRenderState.
        if (state instanceof BedrockAvatarRenderState bedrock) {
            // Reassigned on every extract rather than kept from a previous frame.
            bedrock.texture = SkinModels.texture(entity.getUUID());
        }
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        if (state instanceof BedrockAvatarRenderState bedrock && bedrock.texture != null) {
            return bedrock.texture;
        }
        // Without a stored texture the vanilla skin is used.
        return super.getTextureLocation(state);
    }

    /**
     * The first-person hands wear the local player's Bedrock skin when one is known, otherwise
     * the texture the engine passes in.
     */
    @Override
    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                                Identifier skinTexture, boolean hasSleeve) {
        super.renderRightHand(poseStack, collector, lightCoords, localTexture(skinTexture), hasSleeve);
    }

    @Override
    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                               Identifier skinTexture, boolean hasSleeve) {
        super.renderLeftHand(poseStack, collector, lightCoords, localTexture(skinTexture), hasSleeve);
    }

    private static Identifier localTexture(Identifier fallback) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no local player, the engine's texture is used.
        Identifier own = minecraft.player == null ? null : SkinModels.texture(minecraft.player.getUUID());
        return own != null ? own : fallback;
    }

}
