package dev.talrorix.translate.pack.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.pack.model.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Renders each player's received skin through its own Bedrock
 * geometry, in place of the standard player mesh.
 *
 * The geometry carries whatever its bones are named; {@link #root}
 * maps them onto the Java player parts and {@link BedrockSpace} bakes
 * the result. Selection is per-player, and renderers are shared by
 * geometry key.
 */
public final class SkinModels {
    /** Bedrock bone names (lower case) -> the Java model parts they
     *  drive. */
    static final Map<String, String> JAVA_NAMES = Map.ofEntries(
        Map.entry("head", "head"), Map.entry("hat", "hat"),
        Map.entry("headwear", "hat"),
        Map.entry("body", "body"), Map.entry("jacket", "jacket"),
        Map.entry("rightarm", "right_arm"),
        Map.entry("right_arm", "right_arm"),
        Map.entry("leftarm", "left_arm"),
        Map.entry("left_arm", "left_arm"),
        Map.entry("rightsleeve", "right_sleeve"),
        Map.entry("right_sleeve", "right_sleeve"),
        Map.entry("leftsleeve", "left_sleeve"),
        Map.entry("left_sleeve", "left_sleeve"),
        Map.entry("rightleg", "right_leg"),
        Map.entry("right_leg", "right_leg"),
        Map.entry("leftleg", "left_leg"),
        Map.entry("left_leg", "left_leg"),
        Map.entry("rightpants", "right_pants"),
        Map.entry("right_pants", "right_pants"),
        Map.entry("leftpants", "left_pants"),
        Map.entry("left_pants", "left_pants"));

    /** The Java parts every baked tree must have, with their parent
     *  part ("" for the root) and the pivot used when a skin lacks
     *  them. */
    private record Required(String parent, float[] pivot) {}
    /**
     * Placeholder bones for missing parts get these pivots, and root() uses the parent names to
     * rebuild the hierarchy. A parent of "" attaches the part to the tree root.
     */
    private static final Map<String, Required> REQUIRED = Map.ofEntries(
        Map.entry("head", new Required("", new float[] {0, 24, 0})),
        Map.entry("body", new Required("", new float[] {0, 24, 0})),
        Map.entry("right_arm", new Required("", new float[] {-5, 22, 0})),
        Map.entry("left_arm", new Required("", new float[] {5, 22, 0})),
        Map.entry("right_leg", new Required("", new float[] {-1.9f, 12, 0})),
        Map.entry("left_leg", new Required("", new float[] {1.9f, 12, 0})),
        Map.entry("hat", new Required("head", new float[] {0, 24, 0})),
        Map.entry("jacket", new Required("body", new float[] {0, 24, 0})),
        Map.entry("right_sleeve",
            new Required("right_arm", new float[] {-5, 22, 0})),
        Map.entry("left_sleeve",
            new Required("left_arm", new float[] {5, 22, 0})),
        Map.entry("right_pants",
            new Required("right_leg", new float[] {-1.9f, 12, 0})),
        Map.entry("left_pants",
            new Required("left_leg", new float[] {1.9f, 12, 0})));

    private record Player(SkinGeometryPayload.Skin skin,
                          Identifier texture) {}

    /** Per-player selection. */
    private static final Map<UUID, Player> PLAYERS = new HashMap<>();
    /** Registered skin textures, refcounted by texture key: identical
     *  skins share one texture and die with their last referent. */
    private static final Map<String, int[]> TEXTURE_REFS = new HashMap<>();
    /** Renderers by geometry key, built lazily on the first render
     *  whose context exists. */
    private static final Map<String, BedrockAvatarRenderer> RENDERERS = new HashMap<>();
    /** Geometries that failed to build - not retried until a reload. */
    private static final Set<String> BROKEN = new HashSet<>();

    private SkinModels() {}

    /** Install one player's custom skin. Replaces that player's
     *  previous one; a payload without a skin only removes it. */
    static void apply(SkinGeometryPayload payload) {
        // Release first, so a repeated payload for the same player never counts its texture twice,
        // and a payload with an invalid skin still drops the old one.
        release(payload.profileId());

        SkinGeometryPayload.Skin skin = payload.skin();
        if (skin == null) return;
        // The product is taken as a long so a huge width times height cannot wrap around in int
        // and happen to equal the array length.
        if (skin.width() <= 0 || skin.height() <= 0 || skin.abgr() == null
                || (long) skin.width() * skin.height()
                    != skin.abgr().length) {
            Talrorix.LOG.warn(
                "Skin texture {} has {}x{} pixels but {} values; ignoring it",
                skin.textureKey(), skin.width(), skin.height(),
                skin.abgr() == null ? 0 : skin.abgr().length);
            return;
        }

        Identifier texture = Identifier.fromNamespaceAndPath(
            "talrorix", "pack_skin/" + skin.textureKey());
        // Textures are shared by key. A later skin with a key that is already registered reuses
        // the first skin's pixels, and its own are ignored.
        int[] refs = TEXTURE_REFS.get(skin.textureKey());
        if (refs == null) {
            NativeImage image = new NativeImage(
                skin.width(), skin.height(), false);
            for (int y = 0; y < skin.height(); y++) {
                for (int x = 0; x < skin.width(); x++) {
                    // Pixels are row-major. At width 64, pixel (3, 2) is at index 3 + 2 * 64 =
                    // 131.
                    image.setPixelABGR(
                        x, y, skin.abgr()[x + y * skin.width()]);
                }
            }
            Minecraft.getInstance().getTextureManager().register(
                texture,
                new DynamicTexture(
                    () -> "talrorix skin " + skin.textureKey(), image));
            // A one-element array serves as a mutable counter. It starts at 0 and is incremented
            // just below, so the first player holding the texture leaves it at 1.
            refs = new int[] {0};
            TEXTURE_REFS.put(skin.textureKey(), refs);
        }
        refs[0]++;
        PLAYERS.put(payload.profileId(), new Player(skin, texture));
        DebugStats.inc("pack.skins.customGeometry");
    }

    /** Forget one player's skin and release its texture once no other
     *  player uses it. The renderer cache is keyed by geometry, not by
     *  player, so it is left alone. */
    private static void release(UUID id) {
        Player old = PLAYERS.remove(id);
        if (old == null) return;
        int[] refs = TEXTURE_REFS.get(old.skin.textureKey());
        // The texture is released only when the last player using it lets go.
        if (refs != null && --refs[0] <= 0) {
            TEXTURE_REFS.remove(old.skin.textureKey());
            Minecraft.getInstance().getTextureManager()
                .release(old.texture);
        }
    }

    /** The custom avatar renderer for this player, or null to draw
     *  the standard model (feature off, no session, nothing selected,
     *  or a geometry that could not be built). */
    public static @Nullable BedrockAvatarRenderer rendererFor(
            AbstractClientPlayer player) {
        // These cheap checks run first, so the per-player lookup is skipped when nothing can be
        // drawn.
        if (PLAYERS.isEmpty() || !SessionManager.isActive()
                || !TalrorixConfig.get().packCustomModels) return null;
        Player entry = PLAYERS.get(player.getUUID());
        if (entry == null) return null;

        String key = entry.skin.geometryKey();
        BedrockAvatarRenderer renderer = RENDERERS.get(key);
        if (renderer == null && !BROKEN.contains(key)) {
            EntityRendererProvider.Context context =
                ClientPacks.context();
            // No context yet: nothing is cached or marked broken, so the build is tried again on a
            // later render.
            if (context == null) return null;
            try {
                renderer = new BedrockAvatarRenderer(context,
                    root(entry.skin.geometry()).root(), entry.skin.slim());
                RENDERERS.put(key, renderer);
            } catch (RuntimeException e) {
                BROKEN.add(key);
                Talrorix.LOG.warn(
                    "Skin geometry {} could not be built; using the "
                        + "standard model: {}",
                    entry.skin.geometry().id(), e.toString());
                return null;
            }
        }
        return renderer;
    }

    /** A player's custom skin texture, or null if none is selected. */
    static @Nullable Identifier texture(UUID id) {
        Player entry = PLAYERS.get(id);
        return entry == null ? null : entry.texture;
    }

    /**
     * A geometry's tree in Java player space: bones renamed to Java
     * part names, missing required slots synthesized at their Java
     * pivots.
     */
    public static BedrockSpace.Baked root(Geometry geometry) {
        Map<String, String> renames = new HashMap<>();
        Map<String, String> javaToBedrock = new HashMap<>();
        for (Geometry.Bone bone : geometry.bones()) {
            String lower = bone.name().toLowerCase(Locale.ROOT);
            String javaName = JAVA_NAMES.get(lower);
            // The first bone that maps to a Java part wins. If a geometry has both "rightarm" and
            // "right_arm", the later one keeps its own name.
            if (javaName == null || javaToBedrock.containsKey(javaName)) {
                continue;
            }
            renames.put(lower, javaName);
            javaToBedrock.put(javaName, lower);
        }

        // The bones are copied so placeholders can be added without touching the input geometry.
        List<Geometry.Bone> bones = new ArrayList<>(geometry.bones());
        for (Map.Entry<String, Required> required : REQUIRED.entrySet()) {
            if (javaToBedrock.containsKey(required.getKey())) continue;
            String placeholder = "talrorix_" + required.getKey();
            bones.add(new Geometry.Bone(placeholder, null,
                required.getValue().pivot(),
                new float[] {0, 0, 0}, false, 0, false,
                List.of(), Map.of(), null, null));
            renames.put(placeholder, required.getKey());
            javaToBedrock.put(required.getKey(), placeholder);
        }

        // Only required parts get an explicit parent here. After the loop above, every required
        // part has a bone, so these lookups never return null.
        Map<String, String> parents = new HashMap<>();
        for (Map.Entry<String, Required> required : REQUIRED.entrySet()) {
            String bedrock = javaToBedrock.get(required.getKey());
            String parentJava = required.getValue().parent();
            parents.put(bedrock, parentJava.isEmpty()
                ? "" : javaToBedrock.get(parentJava));
        }

        Geometry full = new Geometry(geometry.id(),
            geometry.textureWidth(), geometry.textureHeight(),
            geometry.visibleWidth(), geometry.visibleHeight(),
            geometry.visibleOffset(), List.copyOf(bones));
        return BedrockSpace.bake(full, renames, parents);
    }

    /** Drops the built renderers after a resource reload; they are
     *  rebuilt lazily, and failed geometries get another try.
     *  Selections and textures survive. */
    static void onReload() {
        RENDERERS.clear();
        BROKEN.clear();
    }

    static void clear() {
        // The keys are copied first, because release() removes entries from PLAYERS while the loop
        // runs.
        for (UUID id : List.copyOf(PLAYERS.keySet())) release(id);
        PLAYERS.clear();
        RENDERERS.clear();
        BROKEN.clear();
    }

    static int size() { return PLAYERS.size(); }
}
