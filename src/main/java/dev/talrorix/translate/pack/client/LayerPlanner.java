package dev.talrorix.translate.pack.client;

import dev.talrorix.translate.pack.PackContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** Plans the draw passes for an entity’s layers. */
final class LayerPlanner {
    /** Order slots reserved per layer, so draws stay lowest-layer-first. */
    static final int ORDER_STEP = 8;

    /**
     * The kinds of draw planned for each material group.
     */
    enum Pass {
        BASE,
        LAYER,
        GLOW,
        GLINT
    }

    /** How the entity looks this frame: hurt flash, on fire, and its packed light. */
    record Look(boolean hurt, boolean onFire, int light) {
        /**
         * 0xF000F0 packs full block and sky light, 15 each.
         */
        static final Look PLAIN = new Look(false, false, 0xF000F0);
    }

    /** One draw: the bone subset to emit, the material to draw it with, and that material’s texture. */
    record Planned(
        BedrockEntityModel model,
        BedrockEntityModel.Frame frame,
        PackMaterials.Material material,
        Pass pass, @Nullable String texture,
        PackTextures.Variant variant,
        int tint, int light, int overlay,
        float @Nullable [] uv, int order) {}

    private LayerPlanner() {}

    static List<Planned> plan(final List<EntityInstance.Layer> layers,
        final Function<String, BedrockEntityModel> models,
        final PackContent content, final BonePose pose, final Look look) {
        final List<Planned> out = new ArrayList<>();
        int index = 0;
        for (final EntityInstance.Layer layer : layers) {
            final BedrockEntityModel model = models.apply(layer.geometry());
            if (model == null) {
                continue;
            }
            // Layers with no model use no index. Each drawn layer owns eight order slots: base at
            // +0, textures 1 to 4 at +1 to +4, glow at +5, glint at +6. The third drawn layer
            // starts at 16.
            final int base = index++ * ORDER_STEP;

            /* colours holds the white-flash overlay, the red-flash flag and the tint; whitish
             * colours raise the white flash, others multiply into the tint. */
            final int tint = layer.tint();
            // The red flash starts on whenever the entity is hurt.
            final int[] colours = {0, look.hurt() ? 1 : 0, tint};
            overlay(layer.overlay(), colours);
            if (look.hurt() && layer.hurtColor() != null) {
                final int hurt = layer.hurtColor();
                // A layer's hurt colour replaces the default red flash. With alpha 4 or less there
                // is no flash, a reddish colour keeps the red flash, and any other colour is
                // folded in.
                colours[1] = 0;
                if (hurt >>> 24 > 4) {
                    if (reddish(hurt)) {
                        colours[1] = 1;
                    } else {
                        overlay(hurt, colours);
                    }
                }
            }
            if (look.onFire()) {
                overlay(layer.fireColor(), colours);
            }
            final int overlay = OverlayTexture.pack(colours[0], OverlayTexture.v(colours[1] != 0));
            final int blended = colours[2];

            /* Fullbright draws at its own level however dark the spot is; a multiplier dims
             * the light itself; -1 leaves the light as it is. */
            final int light = layer.ignoreLighting() ? 0xF000F0
                : layer.lightMultiplier() != 1 ? scaled(look.light(), layer.lightMultiplier())
                    : -1;

            final Map<String, Set<String>> groups = model.bonesByMaterial(layer.materials(), layer.material());
            // With a single group the frame gets no bone subset, so the whole model draws.
            final boolean split = groups.size() > 1;
            for (final Map.Entry<String, Set<String>> group : groups.entrySet()) {
                final PackMaterials.Material material = PackMaterials.resolve(group.getKey(), content);
                final PackMaterials.Kind kind = material.kind();
                final BedrockEntityModel.Frame frame = new BedrockEntityModel.Frame(
                    pose, layer.visibility(), split ? Set.copyOf(group.getValue()) : null);

                out.add(new Planned(model, frame, material, Pass.BASE, layer.texture(),
                    PackMaterials.baseVariant(kind), blended, light, overlay, layer.uv(), base));

                /* Multi-texture materials draw layer textures 1 to 4 over the base. */
                if (material.multiTexture()) {
                    // Slot 0 is the base texture. The limit of 4 keeps these offsets below the
                    // glow slot.
                    for (int slot = 1; slot < layer.textures().size() && slot <= 4; slot++) {
                        final String texture = layer.textures().get(slot);
                        if (texture == null || texture.isBlank()) {
                            continue;
                        }
                        out.add(new Planned(model, frame, material, Pass.LAYER, texture,
                            PackMaterials.layerVariant(kind), blended, light, overlay, layer.uv(),
                            base + slot));
                    }
                }
                if (kind.glows()) {
                    // Glow always draws at full light, whatever the layer's light.
                    out.add(new Planned(model, frame, material, Pass.GLOW, layer.texture(),
                        PackMaterials.glowVariant(kind), blended, 0xF000F0, overlay, layer.uv(),
                        base + 5));
                }
                if (material.glint()) {
                    // ~0 is opaque white, so the glint is not tinted. It has no texture or UV.
                    out.add(new Planned(model, frame, material, Pass.GLINT, null,
                        PackTextures.Variant.NORMAL, ~0, light, overlay,
                        null, base + 6));
                }
            }
        }
        return out;
    }

    /** Folds one colour into the aggregates, at its own weight. */
    private static void overlay(final int argb, final int[] colours) {
        final int alpha = argb >>> 24;
        // Colours with alpha 4 or less count as invisible and change nothing.
        if (alpha <= 4) {
            return;
        }
        if (ClientPacks.whitish(argb)) {
            // Max keeps the strongest white flash, not a sum.
            colours[0] = Math.max(colours[0], OverlayTexture.u(alpha / 255f));
        } else {
            colours[2] = ClientPacks.multiply(colours[2], ClientPacks.towards(argb, alpha / 255f));
        }
    }

    /** Used for hurt flashes. */
    static boolean reddish(final int argb) {
        // Red at 160 or more, with green and blue both below 128.
        return ((argb >> 16) & 0xFF) >= 160 && ((argb >> 8) & 0xFF) < 128 && (argb & 0xFF) < 128;
    }

    /** Scales block and sky light by [multiplier], clamped to 0–15. */
    static int scaled(final int light, final float multiplier) {
        // Block light 12 times 0.5 gives 6. The clamp keeps multipliers above 1 within 15.
        final int block = Mth.clamp(Math.round(LightCoordsUtil.block(light) * multiplier), 0, 15);
        final int sky = Mth.clamp(Math.round(LightCoordsUtil.sky(light) * multiplier), 0, 15);
        return LightCoordsUtil.pack(block, sky);
    }
}
