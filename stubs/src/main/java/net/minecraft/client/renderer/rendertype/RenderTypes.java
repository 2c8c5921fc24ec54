// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType PATTERNED_SHIELD_GLINT = new RenderType("patterned_shield_glint", null);

    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        // Builds a new instance per call; the game caches one per texture.
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return new RenderType("entity_cutout_cull", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public static RenderType patternedShieldGlint() {
        return PATTERNED_SHIELD_GLINT;
    }
}
