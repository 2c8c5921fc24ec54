package dev.talrorix.translate.pack.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;

import org.jspecify.annotations.Nullable;

/** The extracted per-frame state of a Bedrock entity: its parts, each with model, frame, render
 *  type, tint, light/overlay overrides, and the order it submits under. */
public final class BedrockEntityRenderState extends EntityRenderState {
    /**
     * A light or overlay of -1 means the entity's own value. order picks the submit order,
     * defaulting to 0.
     */
    public record Part(BedrockEntityModel model, BedrockEntityModel.Frame frame, RenderType renderType, int tint,
                       int light, int overlay, @Nullable UvMapping uv, int order) {
        public Part(BedrockEntityModel model, BedrockEntityModel.Frame frame, RenderType renderType, int tint) {
            this(model, frame, renderType, tint, -1, -1, null, 0);
        }
    }

    public final List<Part> parts = new ArrayList<>();
    public float bodyYaw;
    /**
     * Per-axis entity scale, applied before the model flip. Defaults to unscaled.
     */
    public float[] scale = {1f, 1f, 1f};
    /** the entity's overlay, used by parts without an overlay of their own */
    public int overlay;
}
