package dev.talrorix.translate.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.data.DataLoader;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.BedrockPack;
import dev.talrorix.translate.pack.content.LenientJson;
import dev.talrorix.translate.pack.content.PackImage;
import dev.talrorix.translate.pack.content.PackStack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Texture overrides: Bedrock block, item and environment textures copied onto the Java asset
 * ids they map to (from {@code pack/texture_mappings.json}) or onto the base-game id with the
 * same name. Only active when {@code packTextureOverrides} is enabled in the config.
 *
 * <p>Flipbook metadata is only written where the texture is a vertical strip, and images are
 * decoded lazily: only a requested texture is read.
 */
final class TextureOverrides {
    private TextureOverrides() {
    }

    /** Largest edge copied onto a Java texture. */
    static final int MAX_SIDE = 256;

    /** Hard cap on copied textures. */
    static final int MAX_FILES = 4096;

    private static final String[] DIRECTORIES = {"textures/blocks", "textures/items", "textures/environment"};
    private static final String[] EXTENSIONS = {".png", ".tga", ".jpg", ".jpeg"};

    /** Java texture families that are never overridden. */
    private static final List<String> TRANSFORMED = List.of(
            "block/water_", "block/lava_", "block/grass_block_side",
            "item/leather_", "item/firework_star", "item/compass_", "item/recovery_compass_",
            "item/clock_", "block/chain", "block/iron_chain", "block/copper_chain",
            "block/exposed_copper_chain", "block/weathered_copper_chain", "block/oxidized_copper_chain",
            "block/dried_kelp_", "item/bundle", "block/tall_seagrass_", "block/seagrass", "block/kelp");

    private static volatile Map<String, List<String>> inverse = Map.of();
    private static volatile Set<String> mapped = Set.of();

    static void loadData() throws IOException {
        try (InputStream in = DataLoader.resource("pack/texture_mappings.json")) {
            load(LenientJson.parseObject(in.readAllBytes()));
        }
    }

    /** Builds the lookups from the mapping table's {@code java_to_bedrock} section: Bedrock path
     * to the Java paths it maps onto, plus the set of all Java keys in the table. */
    static void load(@Nullable JsonObject root) {
        JsonObject table = LenientJson.object(root, "java_to_bedrock");
        Map<String, List<String>> byBedrock = new HashMap<>();
        Set<String> javaKeys = new HashSet<>();
        if (table != null) {
            for (Map.Entry<String, JsonElement> entry : table.entrySet()) {
                String javaKey = entry.getKey().toLowerCase(Locale.ROOT);
                // Every Java key is recorded even when its value isn't an array, so such an entry
                // still blocks the identity match for that id.
                javaKeys.add(javaKey);
                if (!entry.getValue().isJsonArray()) continue;
                JsonArray targets = entry.getValue().getAsJsonArray();
                for (JsonElement target : targets) {
                    String bedrock = LenientJson.asString(target, null);
                    if (bedrock == null) continue;
                    byBedrock.computeIfAbsent(bedrock.toLowerCase(Locale.ROOT),
                            k -> new ArrayList<>()).add(javaKey);
                }
            }
        }
        // Each list is frozen and each field is replaced whole, so a reader on another thread sees
        // a complete table and never one still being built.
        Map<String, List<String>> frozen = new HashMap<>();
        byBedrock.forEach((k, v) -> frozen.put(k, List.copyOf(v)));
        inverse = Map.copyOf(frozen);
        mapped = Set.copyOf(javaKeys);
    }

    /**
     * Java texture paths (relative to {@code textures/}, no extension) that pick up the Bedrock
     * texture at {@code bedrockPath} (relative to {@code textures/}, no extension): the mapping
     * table's entries plus an identity folder match — {@code items/diamond} covers
     * {@code item/diamond} with no table entry needed. Families in {@link #TRANSFORMED} are skipped.
     */
    static List<String> javaTextures(String bedrockPath) {
        String key = bedrockPath.toLowerCase(Locale.ROOT);
        // Insertion order keeps table targets first and the identity match last, with no
        // duplicates.
        Set<String> out = new LinkedHashSet<>(inverse.getOrDefault(key, List.of()));
        int slash = key.indexOf('/');
        // A path with no folder or a leading slash gets no identity match. Folders other than
        // blocks and items, such as environment, rely on the table alone.
        if (slash > 0) {
            String root = switch (key.substring(0, slash)) {
                case "blocks" -> "block";
                case "items" -> "item";
                default -> null;
            };
            // The substring keeps the slash: items/diamond becomes item/diamond.
            String identity = root == null ? null : root + key.substring(slash);
            // The identity match only applies to ids the table doesn't cover and that exist
            // as a base-game texture.
            if (identity != null && !mapped.contains(identity) && vanilla(identity + ".png") != null)
                out.add(identity);
        }
        // Filtering runs after both sources are merged, so TRANSFORMED also overrides explicit
        // table entries.
        out.removeIf(TextureOverrides::transformed);
        return List.copyOf(out);
    }

    static boolean transformed(String javaPath) {
        // This is a prefix match, so entries without a trailing underscore, such as block/chain,
        // also cover longer ids that start with them.
        for (String prefix : TRANSFORMED) if (javaPath.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Writes lazily encoded texture copies into {@code lazy} (path -> supplier) and their
     * animation metadata into {@code files} (path -> bytes). Stops at {@link #MAX_FILES} textures
     * or when the deadline passes, noting the reason in {@code skipped}. No-op unless the feature
     * is enabled and the stack is not empty. Returns the number of textures written.
     */
    static int write(PackContent content, Map<String, byte[]> files, Map<String, SessionPackBuilder.LazyFile> lazy,
                     long deadlineNanos, Map<String, String> skipped) {
        if (!TalrorixConfig.get().packTextureOverrides || content.stack.isEmpty()) return 0;
        PackStack stack = content.stack;
        int written = 0;
        Set<String> done = new HashSet<>();
        for (String directory : DIRECTORIES) {
            for (String file : stack.listUnique(directory, "")) {
                String lower = file.toLowerCase(Locale.ROOT);
                String extension = extension(lower);
                if (extension == null) continue;
                String base = file.substring(0, file.length() - extension.length());
                // Assumes listed paths start with textures/, for example
                // textures/items/diamond.png becomes items/diamond.
                String relative = base.substring("textures/".length());
                List<String> targets = javaTextures(relative);
                // Targets are checked before the id is marked done, so only mapped files are
                // deduplicated. The id is lowercased, so diamond.png and Diamond.tga yield one
                // override: the first one listed wins.
                if (targets.isEmpty() || !done.add(relative.toLowerCase(Locale.ROOT))) continue;
                // The cap counts Java targets and is checked before each source file, so one file
                // with several targets can carry the total a little past MAX_FILES.
                if (written >= MAX_FILES) {
                    skipped.put("textureOverrides", "only the first " + MAX_FILES + " textures");
                    return written;
                }
                // Long.MAX_VALUE means no deadline, so the time check is skipped.
                if (deadlineNanos != Long.MAX_VALUE && SessionPackBuilder.overTime(deadlineNanos)) {
                    skipped.put("textureOverrides", "time limit after " + written + " textures");
                    return written;
                }
                byte[] bytes = stack.imageBytes(base);
                int[] size = PackImage.size(bytes);
                // Unreadable or oversized images are dropped silently, with no entry in skipped.
                if (size == null || !PackImage.fits(size[0], size[1])) continue;
                float[] flipbook = content.flipbooks.get(base.toLowerCase(Locale.ROOT));
                // The strip test requires the height to be a whole multiple of the width: 16x64 is
                // four frames, while 16x40 is not a strip.
                boolean strip = size[1] > size[0] && size[1] % size[0] == 0;
                String identity = identity(stack, base);
                for (String javaPath : targets) {
                    // Strips without animation metadata are cropped to their first frame in png().
                    byte[] meta = strip ? animation(flipbook, javaPath) : null;
                    boolean animate = meta != null;
                    String target = "assets/minecraft/textures/" + javaPath + ".png";
                    // The key carries MAX_SIDE and the strip flag, so cropped and animated encodes
                    // of one source never share a key.
                    lazy.put(target, new SessionPackBuilder.LazyFile(
                            identity + "|override" + MAX_SIDE + (animate ? "|strip" : ""),
                            () -> png(stack, base, animate)));
                    if (meta != null) files.put(target + ".mcmeta", meta);
                    written++;
                }
            }
        }
        DebugStats.add("pack.textureOverrides", written);
        return written;
    }

    private static @Nullable String extension(String lower) {
        for (String extension : EXTENSIONS) if (lower.endsWith(extension)) return extension;
        return null;
    }

    /** Identity of the topmost layer that supplies a stacked image path, or a "missing:" key
     * when no layer resolves it. */
    private static String identity(PackStack stack, String base) {
        for (BedrockPack pack : stack.topToBottom()) {
            String resolved = pack.resolveImage(base);
            if (resolved != null)
                return pack.key() + (pack.subPack == null ? "" : "/" + pack.subPack) + ":" + resolved.toLowerCase(Locale.ROOT);
        }
        // The missing: prefix keeps unresolved paths from colliding with any pack's key.
        return "missing:" + base.toLowerCase(Locale.ROOT);
    }

    /**
     * The animation metadata for an override: the Bedrock flipbook timing if there is one,
     * otherwise the timing from the Java path's vanilla {@code .mcmeta}. Returns null when
     * neither exists.
     */
    static byte @Nullable [] animation(float @Nullable [] flipbook, String javaPath) {
        JsonObject animation = new JsonObject();
        if (flipbook != null) {
            // Index 0 is rounded and floored at 1, so 0.4 becomes 1 rather than 0. Any nonzero
            // index 1 turns on interpolation.
            animation.addProperty("frametime", Math.max(1, Math.round(flipbook[0])));
            if (flipbook[1] != 0f) animation.addProperty("interpolate", true);
        } else {
            JsonObject vanilla = vanillaAnimation(javaPath);
            if (vanilla == null) return null;
            JsonElement frametime = LenientJson.get(vanilla, "frametime");
            JsonElement interpolate = LenientJson.get(vanilla, "interpolate");
            // Only the frame timing carries over: the overridden pixels come from a different
            // source texture, so vanilla frame lists would point at the wrong content.
            if (frametime != null) animation.add("frametime", frametime);
            // A vanilla section with neither field still yields non-null metadata, so the strip
            // stays animated with default timing.
            if (interpolate != null) animation.add("interpolate", interpolate);
        }
        JsonObject meta = new JsonObject();
        meta.add("animation", animation);
        return meta.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Vanilla's {@code .png.mcmeta} animation section for an override path. */
    private static @Nullable JsonObject vanillaAnimation(String javaPath) {
        IoSupplier<InputStream> supplier = vanilla(javaPath + ".png.mcmeta");
        if (supplier == null) return null;
        try (InputStream in = supplier.get()) {
            // At most 64 KiB of the file is read; anything beyond that is ignored.
            return LenientJson.object(LenientJson.parseObject(in.readNBytes(64 * 1024)), "animation");
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads and re-encodes the image, capped at {@link #MAX_SIDE} wide; non-animated strips
     * are cropped to their first frame, animated ones keep every frame and only shrink uniformly. */
    static byte @Nullable [] png(PackStack stack, String base, boolean animated) {
        PackImage image = stack.image(base);
        if (image == null) {
            DebugStats.inc("pack.textureOverrides.unreadable");
            return null;
        }
        // Uses the same strip test as write(), keeping the top square: 16x64 becomes 16x16.
        if (!animated && image.height > image.width && image.height % image.width == 0)
            image = image.crop(0, 0, image.width, image.width);
        if (image.width > MAX_SIDE) {
            // Only the width is capped, and the height scales by the same factor. For example,
            // 512x2048 becomes 256x1024, so an animated strip can stay taller than MAX_SIDE.
            float factor = MAX_SIDE / (float) image.width;
            image = image.scaled(MAX_SIDE, Math.max(1, Math.round(image.height * factor)));
        }
        return image.toPng();
    }

    /**
     * Vanilla client resource for {@code texturePath} (relative to {@code textures/}, with
     * extension). Uses the live client's vanilla pack when there is a client, otherwise the
     * class loader's resources. Returns null when the resource can't be found.
     */
    private static @Nullable IoSupplier<InputStream> vanilla(String texturePath) {
        // Paths with characters not allowed in an identifier give null here, which counts as no
        // vanilla texture.
        Identifier id = Identifier.tryBuild("minecraft", "textures/" + texturePath);
        if (id == null) return null;
        Minecraft minecraft = PackWorkers.clientOrNull();
        if (minecraft != null) {
            try {
                return minecraft.getVanillaPackResources().fullResources()
                        .getResource(PackType.CLIENT_RESOURCES, id);
            } catch (RuntimeException e) {
                Talrorix.LOG.debug("Vanilla resource lookup for {} failed: {}", id, e.toString());
                return null;
            }
        }
        // No client: fall back to the resources on the class path.
        String resource = "assets/minecraft/textures/" + texturePath;
        ClassLoader loader = TextureOverrides.class.getClassLoader();
        // Existence is checked now, but the stream opens only when the supplier runs. If the
        // resource vanishes in between, the supplier throws IOException.
        return loader.getResource(resource) == null ? null : () -> {
            InputStream in = loader.getResourceAsStream(resource);
            if (in == null) throw new IOException("missing " + resource);
            return in;
        };
    }
}
