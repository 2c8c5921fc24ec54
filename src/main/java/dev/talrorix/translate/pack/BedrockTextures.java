/*
 * Serves server pack textures to Java's resource loader under the bedrock namespace. supplier
 * validates the path and checks that the stack has the image straight away, but conversion waits
 * until the returned supplier is opened. png first looks in an access-ordered byte cache; on a
 * miss it converts from the stack and evicts least recently used entries above 16 MiB. convert
 * passes small PNGs through unchanged, and otherwise decodes, scales down and re-encodes.
 */
package dev.talrorix.translate.pack;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.PackImage;
import dev.talrorix.translate.pack.content.PackStack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.packs.resources.IoSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Live asset resolver for the {@code bedrock:} namespace: serves server pack textures as PNGs
 * on demand, with a size-bounded LRU cache.
 */
public final class BedrockTextures {
    public static final String NAMESPACE = "bedrock";

    /** Largest side a served texture may have before it is scaled down. */
    static final int MAX_SIDE = 1024;
    private static final long CACHE_BYTES = 16L * 1024 * 1024;

    private final PackStack stack;
    /**
     * accessOrder is true, so get moves an entry to the end and iteration begins at the least
     * recently used one. The map is guarded by locking on itself.
     */
    private final Map<String, byte[]> cache = new LinkedHashMap<>(16, .75f, true);
    /**
     * Sum of cached PNG lengths, changed only while holding the cache lock.
     */
    private long cached;

    public BedrockTextures(PackStack stack) {
        this.stack = stack;
    }

    public PackStack stack() {
        return stack;
    }

    public @Nullable IoSupplier<InputStream> supplier(String path) {
        String base = base(path);
        if (base == null || !stack.hasImage(base)) return null;
        return () -> {
            try {
                byte[] png;
                try {
                    // RuntimeExceptions and a null result both surface as IOException, the
                    // supplier's declared failure type.
                    png = png(base);
                } catch (RuntimeException e) {
                    throw new IOException("server texture " + base + " failed: " + e, e);
                }
                if (png == null) throw new IOException("unreadable server texture " + base);
                return new ByteArrayInputStream(png);
            } catch (IOException e) {
                throw e;
            }
        };
    }

    /** Java-visible URL path to a Bedrock-internal texture base. */
    static @Nullable String base(String path) {
        if (path == null) return null;
        String lower = path.toLowerCase(Locale.ROOT);
        // Example: "textures/blocks/Stone.PNG" becomes "textures/blocks/Stone", keeping the
        // original case. Any ".." is rejected.
        if (!lower.startsWith("textures/") || !lower.endsWith(".png") || lower.contains("..")) return null;
        return path.substring(0, path.length() - 4); // strip .png
    }

    @Nullable byte[] png(String base) {
        // The cache key is lower-cased so spellings that differ only in case share an entry, while
        // the stack is queried with the base as given.
        String key = base.toLowerCase(Locale.ROOT);
        synchronized (cache) {
            byte[] hit = cache.get(key);
            if (hit != null) return hit;
        }
        // Conversion runs outside the lock, so concurrent misses on one key may each convert; put
        // adds to the size only when the key was new.
        byte[] png = convert(stack.imageBytes(base));
        if (png == null) {
            DebugStats.inc("pack.bedrockTextures.unreadable");
            return null;
        }
        DebugStats.inc("pack.bedrockTextures.served");
        synchronized (cache) {
            if (cache.put(key, png) == null) cached += png.length;
            // Evict least recently used entries until the cache fits its budget again.
            for (var it = cache.entrySet().iterator(); cached > CACHE_BYTES && it.hasNext(); ) {
                byte[] old = it.next().getValue();
                if (old == png) break;
                cached -= old.length;
                it.remove();
            }
            return png;
        }
    }

    /** Keep an already-bounded PNG byte-for-byte; otherwise decode it, shrink it to
     *  {@link #MAX_SIDE} if needed, and re-encode as PNG. */
    static @Nullable byte[] convert(@Nullable byte[] bytes) {
        if (bytes == null) return null;
        int[] size = PackImage.size(bytes);
        // Original bytes are kept only for a PNG whose sides are both in 1..1024.
        if (PackImage.isPng(bytes) && size != null && size[0] > 0 && size[1] > 0 && size[0] <= MAX_SIDE && size[1] <= MAX_SIDE) {
            return bytes;
        }
        PackImage image = PackImage.decode(bytes);
        if (image == null) return null;
        if (image.width > MAX_SIDE || image.height > MAX_SIDE) {
            // Example: 4096x1024 gives a factor of 0.25, so 1024x256. 5000x1 rounds its height to
            // 0, which max raises to 1.
            float factor = (float) MAX_SIDE / Math.max(image.width, image.height);
            image = image.scaled(
                    Math.max(1, Math.round(image.width * factor)),
                    Math.max(1, Math.round(image.height * factor)));
        }
        return image.toPng();
    }
}
