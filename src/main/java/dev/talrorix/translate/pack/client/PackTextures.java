/*
 * Lazily turns pack texture paths into registered texture identifiers, cached per lowercased path
 * plus variant suffix in entries. The first get for a key records LOADING and returns null; a
 * chain then reads the pack image on the worker executor, falls back to the vanilla asset only
 * when the pack has no such image, and applies the variant's alpha rule. The result comes back on
 * the main thread, which uploads it and marks the key READY, or marks it MISSING. clear bumps
 * generation so loads still in flight drop their results.
 */
package dev.talrorix.translate.pack.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.ItemIcons;
import dev.talrorix.translate.pack.PackWorkers;
import dev.talrorix.translate.pack.VanillaAssets;
import dev.talrorix.translate.pack.content.PackImage;
import dev.talrorix.translate.pack.content.PackStack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads pack textures on demand: decoded off-thread, falling back to vanilla
 * texture assets when the pack lacks the image, and uploaded as a
 * {@link DynamicTexture} on the main thread. Clearing bumps the generation so
 * stale loads discard themselves.
 */
public final class PackTextures {
    public enum Variant {
        NORMAL(""),
        OPAQUE("_opaque"),
        SOLID_OR_CLEAR("_cut"),
        ALPHA_TEST("_alphatest"),
        GLOW("_glow"),
        GLOW_PARTIAL("_glowpartial");

        final String suffix;

        Variant(String suffix) {
            this.suffix = suffix;
        }

        /**
         * Maps one source alpha to the variant's output alpha; for example alpha 100 gives 100
         * under NORMAL, 255 under SOLID_OR_CLEAR, 0 under ALPHA_TEST, 255 under GLOW and
         * GLOW_PARTIAL, while alpha 255 gives 0 under both glow variants.
         */
        int alpha(int alpha) {
            return switch (this) {
                case NORMAL -> alpha;
                case OPAQUE -> 255;
                case SOLID_OR_CLEAR -> alpha == 0 ? 0 : 255;
                case ALPHA_TEST -> alpha >= 128 ? 255 : 0;
                case GLOW -> alpha < 255 ? 255 : 0;
                case GLOW_PARTIAL -> alpha > 0 && alpha < 255 ? 255 : 0;
            };
        }

        PackImage apply(PackImage image) {
            if (this == NORMAL) {
                return image;
            }
            PackImage out = image.copy();
            boolean any = false;
            for (int y = 0; y < out.height; y++) {
                for (int x = 0; x < out.width; x++) {
                    int argb = out.argb(x, y);
                    int to = alpha(argb >>> 24);
                    // Tracks whether at least one pixel stays visible; a null result makes get
                    // record the key as MISSING.
                    any |= to != 0;
                    // Only the top byte changes, so 0x80112233 under ALPHA_TEST becomes
                    // 0xFF112233.
                    out.setArgb(x, y, to << 24 | argb & 0xFFFFFF);
                }
            }
            return any ? out : null;
        }
    }

    private enum State { LOADING, READY, MISSING }

    private record Entry(Identifier id, State state) {
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private int generation;

    /**
     * The identifier for a pack path when its texture is ready, else null.
     * Unknown paths start loading as a side effect.
     */
    public Identifier get(PackStack stack, String path) {
        return get(stack, path, Variant.NORMAL);
    }

    /**
     * Same, for an alpha variant of the image; a variant without any visible
     * pixel counts as missing.
     */
    public Identifier get(PackStack stack, String path, Variant variant) {
        if (path == null || path.isBlank() || stack == null) {
            return null;
        }
        // The suffix keeps each variant of one path cached separately, while lowercasing makes
        // paths differing only in case share one entry and load with the first caller's spelling.
        String key = path.toLowerCase(Locale.ROOT) + variant.suffix;
        Entry entry = entries.get(key);
        if (entry != null) {
            return entry.state == State.READY ? entry.id : null;
        }
        Identifier id = Identifier.fromNamespaceAndPath("talrorix", "pack/" + ItemIcons.sanitize(path) + variant.suffix);
        // Storing LOADING before the async work starts means repeated calls during a load return
        // null without starting a second load.
        entries.put(key, new Entry(id, State.LOADING));
        // The generation at request time is captured so the completion can tell whether clear ran
        // meanwhile.
        int requested = generation;
        CompletableFuture.supplyAsync(() -> stack.image(path), PackWorkers.executor())
            .thenCompose(image -> image == null && !stack.hasImage(path)
                ? VanillaAssets.image(path)
                : CompletableFuture.completedFuture(image))
            .thenApplyAsync(image -> image == null ? null : variant.apply(image), PackWorkers.executor())
            .whenComplete((image, error) -> Minecraft.getInstance().execute(() -> {
                if (requested != generation) {
                    return; // cleared meanwhile
                }
                // Null here covers a failed stage, an image found nowhere, and a variant with no
                // visible pixel.
                if (image == null) {
                    if (error != null) {
                        Talrorix.LOG.debug("Pack texture {} failed to decode", path, error);
                    }
                    entries.put(key, new Entry(id, State.MISSING));
                    // Only plain lookups count as missing, so an empty glow variant is not
                    // reported.
                    if (variant == Variant.NORMAL) {
                        DebugStats.inc("pack.textures.missing");
                    }
                    return;
                }
                upload(id, image, path);
                entries.put(key, new Entry(id, State.READY));
            }));
        return null;
    }

    /**
     * Uploads an image, replacing any previous texture under the same
     * identifier. Must run on the render thread.
     */
    public static void upload(Identifier id, PackImage image, String label) {
        // Pixels are copied one by one into a NativeImage in ABGR order, which DynamicTexture then
        // owns.
        NativeImage nativeImage = new NativeImage(image.width, image.height, false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                nativeImage.setPixelABGR(x, y, image.abgr(x, y));
            }
        }
        Minecraft.getInstance().getTextureManager().register(
            id,
            new DynamicTexture(() -> "talrorix pack " + label, nativeImage)
        );
        DebugStats.inc("pack.textures.uploaded");
    }

    public void clear() {
        generation++;
        Minecraft minecraft = Minecraft.getInstance();
        for (Entry entry : entries.values()) {
            // Only READY entries have a registered texture to release; LOADING ones are discarded
            // by the generation check.
            if (entry.state == State.READY && minecraft != null) {
                minecraft.getTextureManager().release(entry.id);
            }
        }
        entries.clear();
    }

    public int size() {
        return entries.size();
    }
}
