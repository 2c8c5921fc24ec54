package dev.talrorix.translate.pack.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Renders a pack-defined entity from the parts extracted by {@link ClientPacks}; an entity with
 * no parts draws nothing of its own.
 */
public final class BedrockEntityRenderer extends EntityRenderer<Entity, BedrockEntityRenderState> {
    public BedrockEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Pack entities cast no vanilla shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public BedrockEntityRenderState createRenderState() {
        return new BedrockEntityRenderState();
    }

    @Override
    public void extractRenderState(Entity entity, BedrockEntityRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        ClientPacks.extract(entity, state, partialTicks);
        // the leash runs after the main extract
        ClientPacks.leash(entity, state, partialTicks);
    }

    @Override
    protected AABB getBoundingBoxForCulling(Entity entity, float partialTicks) {
        AABB base = super.getBoundingBoxForCulling(entity, partialTicks);
        // without known bounds, widen the vanilla box by a block
        float[] bounds = ClientPacks.visibleBounds(entity);
        if (bounds == null) return base.inflate(1.0);
        // otherwise add a box from the visible bounds: width, height and vertical offset
        double half = Math.max(bounds[0], 0.5) / 2.0;
        double x = entity.getX();
        double y = entity.getY() + bounds[2];
        double z = entity.getZ();
        return base.minmax(new AABB(x - half, y - bounds[1] / 2f - 0.5, z - half,
                x + half, y + bounds[1] + 0.5, z + half));
    }

    @Override
    public void submit(BedrockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Invisible or part-less entities skip the model, but super.submit still runs either way.
        if (!state.parts.isEmpty() && !state.isInvisible) {
            poseStack.pushPose();
            // face the body yaw, apply the entity scale, then flip into the model's space
            poseStack.rotateDegrees(Axis.YP, 180f - state.bodyYaw);
            poseStack.scale(state.scale[0], state.scale[1], state.scale[2]);
            poseStack.scale(-1f, -1f, 1f);
            // After the flip, a model point at y = 24 pixels (1.5 blocks) lands at the entity's
            // feet.
            poseStack.translate(0f, -1.501f, 0f);
            for (BedrockEntityRenderState.Part part : state.parts) {
                // Each part overrides light and overlay only when it sets them. -1 falls back to
                // the entity's values.
                collector.order(part.order()).submitModel(part.model(), part.frame(), poseStack, part.renderType(),
                        part.light() == -1 ? state.lightCoords : part.light(),
                        part.overlay() == -1 ? state.overlay : part.overlay(), part.tint(), part.uv(),
                        state.outlineColor);
            }
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }
}
