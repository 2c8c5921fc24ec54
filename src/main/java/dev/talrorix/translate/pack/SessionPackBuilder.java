package dev.talrorix.translate.pack;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.cloudburstmc.protocol.bedrock.data.BlockPropertyData;
import org.jspecify.annotations.Nullable;

/** Builds the in-memory session resource pack. */
public final class SessionPackBuilder {
    /**
     * A pack file loaded only when it is opened. The identity is what the
     * hash mixes instead of the bytes.
     */
    public record LazyFile(String identity, Supplier<byte @Nullable []> loader) {
    }

    /**
     * @param blocks the block assignment built from the server's block palette
     * @param textureOverrides how many texture overrides the pack carries
     */
    public record Result(
            Map<String, byte[]> files,
            Map<String, LazyFile> lazy,
            @Nullable BedrockTextures bedrock,
            String hash,
            Map<String, Identifier> itemModels,
            Map<String, Identifier> sounds,
            Set<Integer> glyphCodepoints,
            int glyphPages,
            PackBlocks.Assignment blocks,
            Map<String, String> skipped,
            int textureOverrides) {
        /** Nothing to serve: no feature produced a file. */
        public boolean isEmpty() {
            // The lookup maps are not counted, so an empty result can still resolve items and
            // sounds.
            return files.isEmpty() && lazy.isEmpty() && bedrock == null;
        }
    }

    /** The empty result. */
    public static final Result NONE = new Result(
            Map.of(), Map.of(), null, "", Map.of(), Map.of(), Set.of(), 0,
            PackBlocks.Assignment.NONE, Map.of(), 0);

    /** The wall-clock budget for one build. */
    public static final long BUILD_BUDGET_MS = 12_000L;

    private SessionPackBuilder() {
    }

    /**
     * Builds everything from the content within the default budget; null or
     * empty content gives {@link #NONE}.
     */
    public static Result build(PackContent content, float scale) {
        return build(content, scale, true, List.of());
    }

    public static Result build(PackContent content, float scale, boolean full, List<BlockPropertyData> blocks) {
        // 12_000 ms is 12_000_000_000 ns past now.
        return build(content, scale, full, blocks, System.nanoTime() + BUILD_BUDGET_MS * 1_000_000L);
    }

    /**
     * @param full  {@code true} also builds items, sounds, blocks, texture
     *              overrides and the Bedrock textures; {@code false} builds
     *              only the glyphs
     * @param blocks the server's block palette, for the blocks stage
     * @param deadline the System.nanoTime() handed to the stages as their
     *               deadline; skipped parts are recorded with their reason,
     *               and what was produced still ships
     */
    public static Result build(PackContent content, float scale, boolean full, List<BlockPropertyData> blocks,
            long deadline) {
        // Null or empty content, or an empty stack, returns NONE before any stage runs.
        if (content == null || content.stack.isEmpty()) {
            return NONE;
        }
        // Sorted maps give the hash a fixed iteration order, so the same files hash the same
        // whatever order the stages add them in.
        Map<String, byte[]> out = new TreeMap<>();
        Map<String, LazyFile> lazy = new TreeMap<>();
        Set<Integer> codepoints = new HashSet<>();
        // Each stage degrades on its own: a failed stage loses only its own
        // assets, and the reason is kept here.
        Map<String, String> skipped = new LinkedHashMap<>();

        // A one-element array lets the lambda store the page count, since locals it captures must
        // be effectively final.
        int[] glyphPages = new int[] { 0 };
        // Glyphs run even when full is false; the glyph, blocks and texture override stages also
        // record partial skips in the same map.
        step("glyphs", skipped, () -> glyphPages[0] = GlyphFonts.write(
                content, scale, out, codepoints, deadline, skipped));

        Map<String, Identifier> itemModels = full
                ? step("items", skipped, () -> ItemIcons.write(content, out, lazy), Map.of())
                : Map.of();
        Map<String, Identifier> sounds = full
                ? step("sounds", skipped, () -> PackSounds.write(content, out, lazy), Map.of())
                : Map.of();
        PackBlocks.Assignment blockNames = full
                ? step("blocks", skipped,
                        () -> PackBlocks.write(content, blocks, out, deadline, skipped),
                        PackBlocks.Assignment.NONE)
                : PackBlocks.Assignment.NONE;
        int textureOverrides = full
                ? step("textureOverrides", skipped,
                        () -> TextureOverrides.write(content, out, lazy, deadline, skipped), 0)
                : 0;
        DebugStats.note("pack.sessionPack.textureOverrides", Integer.toString(textureOverrides));
        // This is built outside step, so a throw here is not recorded in skipped and leaves build.
        BedrockTextures bedrock = full ? new BedrockTextures(content.stack) : null;

        // pack.mcmeta is added only after this check, so a result never holds nothing but
        // pack.mcmeta.
        if (out.isEmpty() && lazy.isEmpty() && bedrock == null) {
            // Nothing to serve, but the lookups are kept.
            return new Result(Map.of(), Map.of(), null, "", itemModels, sounds,
                    Set.copyOf(codepoints), glyphPages[0], blockNames, Map.copyOf(skipped), textureOverrides);
        }
        out.put("pack.mcmeta", SessionPacks.packMeta(Component.translatableWithFallback(
                "talrorix.pack.session_pack", "Bedrock server resources (Talrorix)")));

        // pack.mcmeta is already in out here, so its bytes are part of the hash.
        String hash = hash(out, lazy, bedrock);
        // Only eager bytes are counted; lazy files are not loaded to size them.
        long bytes = 0;
        for (byte[] file : out.values()) {
            bytes += file.length;
        }
        DebugStats.note("pack.sessionPack.bytes", Long.toString(bytes));
        DebugStats.note("pack.sessionPack.lazyFiles", Integer.toString(lazy.size()));
        if (!skipped.isEmpty()) {
            Talrorix.LOG.warn("Parts of the session resource pack were left out: {}", skipped);
        }
        // Unmodifiable views keep the TreeMaps' sorted order, which Map.copyOf would not keep.
        return new Result(Collections.unmodifiableMap(out), Collections.unmodifiableMap(lazy), bedrock, hash,
                Map.copyOf(itemModels), Map.copyOf(sounds), Set.copyOf(codepoints), glyphPages[0], blockNames,
                Map.copyOf(skipped), textureOverrides);
    }

    /** A stage with no result to produce; failures degrade exactly like the rest. */
    private static void step(String name, Map<String, String> skipped, Runnable stage) {
        // The supplier form needs a value, so the runnable returns null, with null as the fallback
        // too.
        step(name, skipped, () -> {
            stage.run();
            return null;
        }, null);
    }

    /**
     * Runs one pack stage; a failure leaves it out of the pack with the
     * reason on the record, so one asset class failing does not carry the
     * others down.
     */
    private static <T> T step(String name, Map<String, String> skipped,
            Supplier<T> stage, T whenSkipped) {
        try {
            return stage.get();
        } catch (RuntimeException | StackOverflowError e) {
            // The stage name is the key, so this replaces any entry the stage itself put under the
            // same name.
            skipped.put(name, "failed: " + e);
            DebugStats.inc("pack.sessionPack.stepFailed");
            Talrorix.LOG.warn("Building the session pack's {} failed; leaving them out", name, e);
            return whenSkipped;
        }
    }

    /** Whether the wall-clock deadline has passed; nanoTime-wrap-safe. */
    static boolean overTime(long deadline) {
        // Subtracting handles wrap: a deadline of Long.MAX_VALUE - 5 and a now of Long.MIN_VALUE +
        // 4 differ by 10, so it is over time.
        return System.nanoTime() - deadline > 0;
    }

    static String hash(Map<String, byte[]> files) {
        return hash(files, Map.of(), null);
    }

    /**
     * Hashes names and bytes; lazy files hash their identity instead, and the
     * Bedrock textures hash their stack's keys.
     */
    static String hash(Map<String, byte[]> files, Map<String, LazyFile> lazy,
            @Nullable BedrockTextures bedrock) {
        try {
            // SHA-256 support is required on every Java platform, so the catch below is not
            // expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                digest.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                // A zero byte marks where each eager name ends and its content starts.
                digest.update((byte) 0);
                digest.update(e.getValue());
            }
            for (Map.Entry<String, LazyFile> e : lazy.entrySet()) {
                digest.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                // Distinct from the eager separator so an eager file can never
                // hash as a lazy one with a content-shaped identity.
                digest.update((byte) 1);
                digest.update(e.getValue().identity().getBytes(StandardCharsets.UTF_8));
            }
            if (bedrock != null) {
                // Marker 2 keeps the Bedrock keys apart from the file sections before them.
                digest.update((byte) 2);
                digest.update(String.join("\n", bedrock.stack().keys())
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Gives 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
