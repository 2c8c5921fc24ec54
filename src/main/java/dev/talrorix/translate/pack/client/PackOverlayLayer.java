package dev.talrorix.translate.pack.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** A generic {@link RenderLayer} submitting the overlay models bound to its wearer, read from the render state via
 *      {@link PackOverlayHolder}. Each overlay's bone bindings split its geometry into groups; a group bound to a part of the
 *      wearer's {@link JavaSkeleton} is posed on that part, and each group is drawn one order step above its overlay part. */
 public final class PackOverlayLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {

    public PackOverlayLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        // Render states that do not carry overlays draw nothing here.
        if (!(state instanceof PackOverlayHolder holder)) return;
        List<PackOverlays.Bound> overlays = holder.talrorix$packOverlays();
        if (overlays.isEmpty()) return;
        // Built once per submit from the parent model and shared by every overlay and group.
        JavaSkeleton skeleton = JavaSkeleton.of(getParentModel().root());
        for (PackOverlays.Bound overlay : overlays) {
            BedrockEntityRenderState.Part fallback = overlay.part();
            BedrockEntityModel.Frame frame = fallback.frame();
            // skeleton::has decides which binding targets exist on this wearer.
            for (BoneBindings.Group part : BoneBindings.groups(fallback.model().baked().geometry(), overlay.bindings(), skeleton::has)) {
                Set<String> bones = part.bones();
                if (frame.drawOnly() != null) {
                    // Draw only the bones the frame allows; skip the group if none remain
                    bones = new LinkedHashSet<>(bones);
                    bones.retainAll(frame.drawOnly());
                    if (bones.isEmpty()) continue;
                }
                // Each group gets its own pose push, so one group's part transform never leaks
                // into the next.
                poseStack.pushPose();
                JavaSkeleton.Target target = part.target() == null ? null : skeleton.target(part.target());
                if (target != null && part.local()) {
                    // A local group takes the part's current pose, then the target offset in model units
                    poseStack.mulPose(skeleton.current(target.part()));
                    // Offsets are divided by 16 to turn model pixels into block units; 8 becomes
                    // 0.5.
                    poseStack.translate(target.x() / 16f, target.y() / 16f, target.z() / 16f);
                } else if (target != null) {
                    // Any other targeted group follows the part's movement
                    poseStack.mulPose(skeleton.follow(target.part()));
                }
                // Drops the pose entries of the group's ancestor bones, keeps visibility, and
                // limits drawing to the group's bones.
                BedrockEntityModel.Frame drawn = new BedrockEntityModel.Frame(frame.pose().without(part.ancestors()), frame.visibility(), bones);
                // One order step above the overlay part so the group draws after it; light -1
                // takes the layer's light and overlay -1 means no overlay.
                collector.order(fallback.order() + 1).submitModel(fallback.model(), drawn, poseStack, fallback.renderType(),
                        fallback.light() == -1 ? light : fallback.light(),
                        fallback.overlay() == -1 ? OverlayTexture.NO_OVERLAY : fallback.overlay(),
                        fallback.tint(), fallback.uv(), state.outlineColor);
                poseStack.popPose();
            }
        }
    }
}
