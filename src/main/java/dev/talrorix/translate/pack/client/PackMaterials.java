package dev.talrorix.translate.pack.client;

import dev.talrorix.translate.pack.PackContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Resolves a Bedrock entity {@code materials} block to a render pipeline, from the vanilla base plus the pack's overriding material files.
 *      <p>A material inherits: a child lists its {@code parent}, the base flags apply, then each ancestor's define/state overrides are applied root-down (last writer wins), down to the child's own. The base flags come from a known vanilla definition when the chain reaches one, are culled-only when it ends at a definition with no parent, and are otherwise guessed from the last name in the chain.</p> */
public final class PackMaterials {

    /** The vanilla pipeline a material resolves to. */
    public enum Kind {
        CUTOUT, CUTOUT_CULL, OPAQUE, OPAQUE_CULL, TRANSLUCENT, ADDITIVE, EMISSIVE, EMISSIVE_ALPHA;

        /** Whether the material emits light (self-illuminating) and so takes the glow-mask path. */
        public boolean glows() { return this == EMISSIVE || this == EMISSIVE_ALPHA; }
    }

    /** A resolved material - its pipeline plus the surface traits needing bespoke handling (glint, multi-texture, color mask, UV animation). */
    public record Material(String name, Kind kind, boolean glint, boolean multiTexture, boolean colorMask, boolean uvAnim) {
        /** Whether this material emits light. */
        public boolean glows() { return kind.glows(); }
    }

    /** A no-op {@link PackContent.MaterialDef} (no parent, no changes) - the stand-in for a missing definition. */
    private static final PackContent.MaterialDef NO_CHANGE =
            new PackContent.MaterialDef(null, Set.of(), Set.of(), Set.of(), Set.of(), null, null);

    private PackMaterials() {}

    /** Resolve a material name against the pack's material definitions (and the vanilla base). */
    public static Material resolve(String material, Map<String, PackContent.MaterialDef> definitions) {
        return resolve(material, definitions::get);
    }

    /** Resolve a material name against a pack's content. */
    public static Material resolve(String material, PackContent content) {
        // A null pack resolves against nothing, giving only vanilla or guessed bases.
        return resolve(material, content == null ? Map.of() : content.materialDefinitions);
    }

    /** A material's kind from its parent chain alone, ignoring defines and states. */
    public static Kind kind(String material, Map<String, String> parents) {
        // A name mapped to a null parent is a root (culled-only base); a name absent from the map
        // counts as a missing definition.
        return resolve(material, n -> parents.containsKey(n)
                ? new PackContent.MaterialDef(parents.get(n), Set.of(), Set.of(), Set.of(), Set.of(), null, null) : null).kind();
    }

    private static Material resolve(String material, Function<String, PackContent.MaterialDef> lookup) {
        // Definitions are looked up by this lowercased, trimmed name, so pack map keys only match
        // in that form; a null material becomes the empty name.
        String name = material == null ? "" : material.toLowerCase(Locale.ROOT).trim();
        // Walk the parent chain, innermost (the material itself) first, until it reaches a definition with no parent (the root) or a known vanilla material
        List<PackContent.MaterialDef> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String current = name;
        int base = -1;
        // Stops after MAX_CHAIN steps or on a repeated name, so a cycle such as a -> b -> a ends
        // at the second "a" with no base found.
        for (int i = 0; i < MAX_CHAIN && current != null && seen.add(current); i++) {
            Integer vanilla = vanilla(current);
            if (vanilla != null) { base = vanilla; break; }
            PackContent.MaterialDef def = lookup.apply(current);
            // A missing definition ends the chain; the base is then guessed from this missing
            // name.
            if (def == null) break;
            chain.add(def);
            if (def.parent() == null) { base = CULL; break; }
            current = def.parent();
        }
        // Reached when the walk ran out (missing definition, cycle or step limit); the family
        // guess uses the last name visited.
        if (base < 0) base = guess(current == null ? name : current);
        // Apply the changes root-down so a derived material's own defines/states win over an inherited one's
        int flags = base;
        String blendSrc = null, blendDst = null;
        // chain[0] is the material itself, so iterating from the end applies the root first and
        // the material's own overrides last.
        for (int i = chain.size() - 1; i >= 0; i--) {
            PackContent.MaterialDef def = chain.get(i);
            flags = apply(flags, def);
            // Blend factors are inherited the same way; the last non-null factor wins.
            if (def.blendSrc() != null) blendSrc = def.blendSrc();
            if (def.blendDst() != null) blendDst = def.blendDst();
        }
        // A blend whose destination factor is "One" is an add blend and renders like the additive material
        if ((flags & BLEND) != 0 && blendDst != null && blendDst.equalsIgnoreCase("One")) flags |= ADDITIVE;
        // A blend with both source and destination "One" is additive the same way
        if (blendSrc != null && blendSrc.equalsIgnoreCase("One")
                && "One".equalsIgnoreCase(blendDst) && (flags & BLEND) != 0) flags |= ADDITIVE;
        return new Material(name, kind(flags), (flags & GLINT) != 0, (flags & MULTI) != 0,
                (flags & COLOR_MASK) != 0, (flags & UV_ANIM) != 0);
    }

    /** Apply one material definition's define/state overrides onto the running flags - removes first, then additions. */
    static int apply(int flags, PackContent.MaterialDef def) {
        // A null definition changes nothing.
        if (def == null) def = NO_CHANGE;
        // Removals run before additions, so a define named in both sets ends up set.
        for (String d : def.removeDefines()) flags &= ~define(d);
        for (String d : def.addDefines()) flags |= define(d);
        for (String s : def.removeStates()) {
            // The CULL bit means back faces are culled, the inverse of the DisableCulling state.
            if (s.equalsIgnoreCase("DisableCulling")) flags |= CULL;     // No longer double-sided means back-face culled
            // Dropping Blending also clears ADDITIVE, so an inherited additive base falls back to
            // a non-blended kind.
            if (s.equalsIgnoreCase("Blending")) flags &= ~BLEND & ~ADDITIVE;
        }
        for (String s : def.addStates()) {
            if (s.equalsIgnoreCase("DisableCulling")) flags &= ~CULL;
            if (s.equalsIgnoreCase("Blending")) flags |= BLEND;
        }
        return flags;
    }

    /** The flags a shader define names, or 0 for a define tracked nowhere here. */
    private static int define(String d) {
        // Define names match case-insensitively; untracked ones map to 0 and leave the flags
        // unchanged.
        return switch (d.toUpperCase(Locale.ROOT)) {
            case "ALPHA_TEST" -> ALPHA_TEST;
            case "USE_EMISSIVE", "EMISSIVE" -> EMISSIVE;
            case "GLINT", "ENCHANTED", "USE_GLINT" -> GLINT;
            case "USE_MULTITEXTURE" -> MULTI;
            case "MASKED_MULTITEXTURE" -> MULTI | COLOR_MASK;  // The masked pair implies multi-texture plus the color mask
            case "USE_COLOR_MASK", "USE_MULTICOLOR_TINT" -> COLOR_MASK;
            case "USE_UV_ANIM" -> UV_ANIM;
            default -> 0;
        };
    }

    /** The known vanilla material's flags (defines + culling), or {@code null} if not known. */
    static Integer vanilla(String name) {
        // Names compare exactly, relying on the caller's lowercasing. Bases without CULL are drawn
        // two-sided.
        return switch (name) {
            case "entity", "entity_static", "entity_custom" -> CULL;
            // A cull-off, defineless base
            case "entity_nocull" -> NONE;
            case "entity_change_color", "entity_change_color_one_sided" -> COLOR_MASK | CULL;
            case "entity_multitexture" -> MULTI | CULL;
            case "entity_multitexture_alpha_test" -> MULTI | ALPHA_TEST;
            case "entity_multitexture_alpha_test_color_mask" -> MULTI | ALPHA_TEST | COLOR_MASK;
            // The masked multi-texture pair
            case "entity_multitexture_masked", "entity_multitexture_color_mask" -> MULTI | ALPHA_TEST | COLOR_MASK;
            case "entity_emissive", "entity_emissive_one_sided" -> EMISSIVE | NONE;
            case "entity_emissive_alpha", "entity_emissive_alpha_one_sided" -> EMISSIVE | ALPHA_TEST | NONE;
            case "entity_alphablend", "entity_alphablend_nocolorentityoverlay" -> BLEND;
            // The beam materials are an additive blend drawn two-sided
            case "entity_beam", "entity_beam_additive", "beacon_beam", "beacon_beam_transparent" -> ADDITIVE | BLEND;
            case "entity_alphatest_one_sided" -> ALPHA_TEST | CULL;
            case "entity_alphatest", "entity_alphatest_multicolor_tint" -> ALPHA_TEST;
            case "entity_alphatest_change_color" -> ALPHA_TEST | COLOR_MASK;
            case "entity_alphatest_glint", "entity_alphatest_glint_item" -> ALPHA_TEST | GLINT;
            case "entity_alphatest_change_color_glint" -> ALPHA_TEST | GLINT | COLOR_MASK;
            case "entity_glint" -> GLINT | CULL;
            // The armor materials are alpha-tested
            case "armor" -> ALPHA_TEST;
            case "armor_enchanted" -> ALPHA_TEST | GLINT;
            case "armor_leather" -> ALPHA_TEST | COLOR_MASK;
            case "armor_leather_enchanted" -> ALPHA_TEST | GLINT | COLOR_MASK;
            default -> null;
        };
    }

    /** A guessed base for a material with no known vanilla definition - conservative flags from its family name. */
    private static int guess(String name) {
        // Glint and multi-texture come from the name independently of the family chosen below.
        int others = (name.contains("glint") ? GLINT : NONE) | (name.contains("multitexture") ? MULTI : NONE);
        // Checked before "emissive" because every emissive_alpha name also contains "emissive".
        if (name.contains("emissive_alpha")) return EMISSIVE | ALPHA_TEST | others;
        if (name.contains("emissive")) return EMISSIVE | others;
        if (name.contains("glow") || name.contains("beam") || name.contains("additive") || name.contains("eyes")) {
            return ADDITIVE | BLEND | others;   // Self-lit families blend additively and draw without culling
        }
        if (name.contains("alphablend") || name.contains("blend") || name.contains("translucent") || name.contains("transparent")) {
            return BLEND | others;    // Transparent families blend
        }
        // For example, "my_mob" gets ALPHA_TEST without CULL and so resolves to CUTOUT.
        return ALPHA_TEST | others;   // The default is cutout
    }

    /** Map flags to a kind - additive over blended over emissive over alpha-tested/opaque. */
    static Kind kind(int f) {
        // Earlier checks win: ADDITIVE | BLEND | EMISSIVE gives ADDITIVE. The emissive kinds
        // ignore CULL.
        if ((f & ADDITIVE) != 0) return Kind.ADDITIVE;
        if ((f & BLEND) != 0) return Kind.TRANSLUCENT;
        if ((f & EMISSIVE) != 0) return (f & ALPHA_TEST) != 0 ? Kind.EMISSIVE_ALPHA : Kind.EMISSIVE;
        if ((f & ALPHA_TEST) != 0) return (f & CULL) != 0 ? Kind.CUTOUT_CULL : Kind.CUTOUT;
        return (f & CULL) != 0 ? Kind.OPAQUE_CULL : Kind.OPAQUE;
    }

    /** The vanilla render pipeline for a material kind. */
    public static RenderType renderType(Kind kind, Identifier texture) {
        return switch (kind) {
            // Only the two *_CULL kinds cull back faces; the emissive kinds share the uncull
            // cutout pipeline.
            case CUTOUT, OPAQUE, EMISSIVE, EMISSIVE_ALPHA -> RenderTypes.entityCutout(texture);
            case CUTOUT_CULL, OPAQUE_CULL -> RenderTypes.entityCutoutCull(texture);
            case TRANSLUCENT -> RenderTypes.entityTranslucent(texture);
            case ADDITIVE -> RenderTypes.entityTranslucentEmissive(texture);
        };
    }

    /** {@link #renderType(Kind, Identifier)} resolved directly from a material name, for callers with no pre-resolved {@link Kind}. */
    public static RenderType renderType(String material, Identifier texture) {
        // The parent map is empty, so only vanilla names resolve exactly; anything else is guessed
        // from its name, and pack overrides are not consulted.
        return renderType(kind(material, Map.of()), texture);
    }

    /** The pipeline a glint material draws through - the patterned shield glint. */
    public static RenderType glintType() {
        return RenderTypes.patternedShieldGlint();
    }

    /** The texture variant the base layer uses - alpha for cutouts, opaque for opaque/emissive, full for blends. */
    public static PackTextures.Variant baseVariant(Kind kind) {
        return switch (kind) {
            case CUTOUT, CUTOUT_CULL -> PackTextures.Variant.ALPHA_TEST;
            case OPAQUE, OPAQUE_CULL, EMISSIVE -> PackTextures.Variant.OPAQUE;
            case TRANSLUCENT, ADDITIVE -> PackTextures.Variant.NORMAL;
            // The alpha-tested emissive kind is the only one using the solid-or-clear variant.
            case EMISSIVE_ALPHA -> PackTextures.Variant.SOLID_OR_CLEAR;
        };
    }

    /** The texture variant an overlay layer uses - binary alpha for cutouts, full for blends. */
    public static PackTextures.Variant layerVariant(Kind kind) {
        return (kind == Kind.TRANSLUCENT || kind == Kind.ADDITIVE)
                ? PackTextures.Variant.NORMAL : PackTextures.Variant.ALPHA_TEST;
    }

    /** The texture variant the glow mask uses - the partial variant for an alpha-tested emissive material. */
    public static PackTextures.Variant glowVariant(Kind kind) {
        return kind == Kind.EMISSIVE_ALPHA ? PackTextures.Variant.GLOW_PARTIAL : PackTextures.Variant.GLOW;
    }

    /**
     * Single-bit flags OR-ed into one int; ADDITIVE is only produced together with BLEND by the
     * resolution above.
     */
    private static final int NONE = 0;
    static final int ALPHA_TEST = 1 << 0, EMISSIVE = 1 << 1, CULL = 1 << 2;
    static final int BLEND = 1 << 3, ADDITIVE = 1 << 4, GLINT = 1 << 5, MULTI = 1 << 6, COLOR_MASK = 1 << 7;
    static final int UV_ANIM = 1 << 8;

    /**
     * Bounds the parent walk; a chain deeper than 16 falls back to a guessed base.
     */
    private static final int MAX_CHAIN = 16;
}
