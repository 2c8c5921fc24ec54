package dev.talrorix.translate.pack.content;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * A priority-ordered stack of Bedrock resource packs. {@link #topToBottom} is resolution
 * priority: the first pack containing a file wins.
 */
public final class PackStack {
    /** An empty stack. */
    public static final PackStack EMPTY = new PackStack(List.of());

    /** Byte cap for a single image file read into memory. */
    public static final long MAX_IMAGE_BYTES = 67112960L;

    private final List<BedrockPack> topToBottom;
    private final List<BedrockPack> bottomToTop;

    public PackStack(List<BedrockPack> topToBottom) {
        // List.copyOf takes an immutable snapshot and throws on null elements; later changes to
        // the caller's list are not seen.
        this.topToBottom = List.copyOf(topToBottom);
        List<BedrockPack> up = new ArrayList<>(topToBottom);
        Collections.reverse(up);
        // Reversed once here so the bottom-up walks in listUnique and each need no per-call copy.
        this.bottomToTop = List.copyOf(up);
    }

    public boolean isEmpty() {
        return topToBottom.isEmpty();
    }

    /** Resolution priority order — first match wins. */
    public List<BedrockPack> topToBottom() {
        return topToBottom;
    }

    public List<BedrockPack> bottomToTop() {
        return bottomToTop;
    }

    /** The highest-priority pack holding {@code path}, or null if none. */
    public BedrockPack owner(String path) {
        for (BedrockPack pack : topToBottom) {
            if (pack.exists(path)) {
                return pack;
            }
        }
        return null;
    }

    /** Bytes from the first pack that has the file, or null. */
    public byte[] read(String path) {
        BedrockPack owner = owner(path);
        return owner == null ? null : owner.read(path);
    }

    /** Resolve a logical image name and decode it, walking down the stack: the first
     * pack that both exports the name and decodes wins; packs that fail to decode fall
     * through to the next. */
    public PackImage image(String path) {
        for (BedrockPack pack : topToBottom) {
            String resolved = pack.resolveImage(path);
            if (resolved == null) continue;
            // decode returns null for null bytes, so a missing, unreadable or over-cap file falls
            // through to the next pack.
            PackImage decoded = PackImage.decode(pack.read(resolved, MAX_IMAGE_BYTES));
            if (decoded != null) return decoded;
        }
        return null;
    }

    /** Raw bytes for a logical image name, no decode. Walks down the stack: the first
     * pack exporting the name with readable bytes supplies them. Null when no pack
     * provides it. */
    public byte[] imageBytes(String path) {
        for (BedrockPack pack : topToBottom) {
            String resolved = pack.resolveImage(path);
            if (resolved == null) continue;
            byte[] bytes = pack.read(resolved, MAX_IMAGE_BYTES);
            if (bytes != null) return bytes;
        }
        return null;
    }

    /** Tags for the stack (pack key plus sub-pack, if any), top to bottom. */
    public List<String> keys() {
        List<String> out = new ArrayList<>(topToBottom.size());
        for (BedrockPack pack : topToBottom) {
            // A pack with a sub-pack is tagged "key/subPack".
            out.add(pack.key() + (pack.subPack == null ? "" : "/" + pack.subPack));
        }
        return out;
    }

    /** Whether any pack resolves an image logically named {@code path}. */
    public boolean hasImage(String path) {
        for (BedrockPack pack : topToBottom) {
            if (pack.resolveImage(path) != null) return true;
        }
        return false;
    }

    /**
     * Paths under {@code directory} carrying {@code extension}, deduped by case-insensitive
     * path. Packs are visited bottom to top, so the highest-priority spelling is kept and
     * each path is ordered by the highest-priority pack that lists it.
     */
    public List<String> listUnique(String directory, String extension) {
        Map<String, String> out = new LinkedHashMap<>();
        for (BedrockPack pack : bottomToTop) {
            for (String path : pack.list(directory, extension)) {
                String key = path.toLowerCase(Locale.ROOT);
                // A plain put on an existing key keeps its first position, so the entry is removed
                // first and then added again at the end.
                out.remove(key);            // re-insert so iteration order tracks priority
                out.put(key, path);
            }
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Parse {@code path} in every pack that holds it, bottom-to-top, applying {@code parser}
     * and keeping the non-null results. Entries come back ordered bottom-to-top so a
     * caller folding them sees higher-priority packs arrive last.
     */
    public <T> List<T> each(String path, Function<byte[], T> parser) {
        List<T> out = new ArrayList<>();
        for (BedrockPack pack : bottomToTop) {
            // Every pack's copy is read with its own byte cap.
            byte[] data = pack.read(path, LenientJson.MAX_BYTES);
            if (data == null) {
                continue;
            }
            // The parser is never called with null; packs without the file are skipped above.
            T value = parser.apply(data);
            if (value != null) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Parse a Bedrock {@code *.lang} file — {@code key=value} lines, {@code ##} comments,
     * a leading BOM.
     */
    public static Map<String, String> parseLang(byte[] data) {
        Map<String, String> out = new HashMap<>();
        if (data == null) {
            return out;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        // Handles CRLF, LF and a lone CR.
        for (String line : text.split("\r?\n|\r")) {
            if (line.startsWith("##")) continue;
            // Strip inline "##" and tab-"#" comments before splitting on the first '='.
            int comment = line.indexOf("##");
            if (comment >= 0) line = line.substring(0, comment);
            comment = line.indexOf("\t#");
            if (comment >= 0) line = line.substring(0, comment);
            int eq = line.indexOf('=');
            // Skips lines with no '=' and lines that start with '='.
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            // A later duplicate key overwrites an earlier one. Keys are trimmed and values
            // stripped, and a key that is blank after trimming is dropped.
            if (!key.isEmpty()) out.put(key, line.substring(eq + 1).strip());
        }
        return out;
    }
}
