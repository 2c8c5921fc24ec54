// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer<T extends Avatar> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        // The model is built from an empty part tree, so it has no geometry.
        super(context, new PlayerModel(new ModelPart(List.of(), Map.of()), slim), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return (state.skin != null ? state.skin : DefaultPlayerSkin.getDefaultSkin()).body().id();
    }

    /**
     * Draws nothing here.
     */
    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
            Identifier skinTexture, boolean hasSleeve) {
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
            Identifier skinTexture, boolean hasSleeve) {
    }
}
