package dev.talrorix.translate.pack;

import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.BedrockPack;
import dev.talrorix.translate.pack.content.PackImage;
import dev.talrorix.translate.pack.content.PackStack;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Server item icons as dedicated one-texture items: each icon gets an
 * talrorix:bi/&lt;icon&gt;{,_h} model and item definition backed by a lazily built texture.
 */
public final class ItemIcons {
    /** Largest side of an icon texture. */
    static final int MAX_ICON_SIZE = 64;
    /** Icons beyond this count are not written and use the fallback item. */
    static final int MAX_ICONS = 4096;
    static final String HANDHELD_SUFFIX = "_h";

    private ItemIcons() {
    }

    /** Every icon short name this pack can resolve, keyed in lower case, with its model id.
     *  Writes nothing. */
    public static Map<String, Identifier> plan(PackContent content) {
        // Insertion order makes the plan, and therefore which names fall past the cap, follow the
        // source order.
        Map<String, Identifier> models = new LinkedHashMap<>();
        if (content == null || content.stack.isEmpty()) return models;
        // Short names come from item textures and from item icons.
        Set<String> shortnames = new LinkedHashSet<>(content.itemTextures.keySet());
        shortnames.addAll(content.itemIcons.values());
        for (String shortname : shortnames) {
            // The cap counts planned models only. Names skipped for lacking a texture do not use
            // up a slot.
            if (models.size() >= MAX_ICONS) {
                Talrorix.LOG.info("The server's packs define more than {} item icons; the rest use the fallback item",
                        MAX_ICONS);
                break;
            }
            // One model per case-insensitive short name.
            String key = shortname.toLowerCase(Locale.ROOT);
            // The first spelling that has a texture wins. A later name that differs only in case
            // is skipped.
            if (models.containsKey(key) || texturePath(content, shortname) == null) continue;
            // The model id is talrorix:bi/ plus the sanitized name. The name's hash suffix keeps
            // different spellings apart.
            models.put(key, Identifier.fromNamespaceAndPath("talrorix", "bi/" + sanitize(shortname)));
        }
        return models;
    }

    /** Writes the plan's sprites, models, and item definitions and returns the plan. */
    public static Map<String, Identifier> write(
            PackContent content, Map<String, byte[]> files, Map<String, SessionPackBuilder.LazyFile> lazy) {
        Map<String, Identifier> models = plan(content);
        Map<String, String> textures = new HashMap<>();
        Map<String, String> shortnames = new HashMap<>();
        // Maps each lower-case key back to its first original spelling, in the same order plan()
        // used. This is needed because itemTextures is looked up with the exact name.
        for (String shortname : content.itemTextures.keySet()) {
            shortnames.putIfAbsent(shortname.toLowerCase(Locale.ROOT), shortname);
        }
        for (String shortname : content.itemIcons.values()) {
            shortnames.putIfAbsent(shortname.toLowerCase(Locale.ROOT), shortname);
        }
        // Returns the whole plan, including any entry whose texture path comes back null here.
        for (var planned : models.entrySet()) {
            String path = texturePath(content, shortnames.getOrDefault(planned.getKey(), planned.getKey()));
            if (path == null) continue;
            // Keyed by lower-case path, so icons that share a texture share one sprite file and
            // one lazy entry.
            String texture = textures.get(path.toLowerCase(Locale.ROOT));
            if (texture == null) {
                texture = "bi/" + sanitize(path);
                // The icon PNG is built lazily, only when the file is filled in.
                PackStack stack = content.stack;
                lazy.put("assets/talrorix/textures/item/" + texture + ".png", new SessionPackBuilder.LazyFile(
                        identity(stack, path) + "|icon64", () -> iconPng(stack, path)));
                textures.put(path.toLowerCase(Locale.ROOT), texture);
            }
            String model = planned.getValue().getPath();
            // A generated and a handheld variant of each icon.
            files.put("assets/talrorix/models/item/" + model + ".json", model("minecraft:item/generated", texture));
            files.put("assets/talrorix/models/item/" + model + HANDHELD_SUFFIX + ".json",
                    model("minecraft:item/handheld", texture));
            files.put("assets/talrorix/items/" + model + ".json", item(model));
            files.put("assets/talrorix/items/" + model + HANDHELD_SUFFIX + ".json", item(model + HANDHELD_SUFFIX));
        }
        DebugStats.add("pack.items.icons", models.size());
        return models;
    }

    /**
     * Returns null for an unreadable image, which is counted.
     */
    static byte[] iconPng(PackStack stack, String path) {
        PackImage image = stack.image(path);
        if (image == null) {
            DebugStats.inc("pack.items.unreadableIcons");
            return null;
        }
        return icon(image).toPng();
    }

    /**
     * Walks the packs from the top; the first pack that resolves or contains the path decides the
     * key, in the form "<pack key>[/<sub pack>]:<lower-case path>".
     */
    static String identity(PackStack stack, String path) {
        // Key on the winning pack (and sub-pack) and its resolved texture path, so the same
        // path in different packs does not share a cache entry.
        for (BedrockPack pack : stack.topToBottom()) {
            String resolved = pack.resolveImage(path);
            if (resolved == null && pack.exists(path)) resolved = path;
            if (resolved != null) {
                return pack.key() + (pack.subPack == null ? "" : "/" + pack.subPack)
                        + ":" + resolved.toLowerCase(Locale.ROOT);
            }
        }
        // No pack holds the path. The key still varies with the path.
        return "missing:" + path.toLowerCase(Locale.ROOT);
    }

    /** The one texture an icon displays, or null if none exists. */
    static String texturePath(PackContent content, String shortname) {
        // When textures are listed, only the first counts. A missing first texture gives null
        // without trying the name itself or the items guess.
        List<String> listed = content.itemTextures.get(shortname);
        if (listed != null && !listed.isEmpty()) {
            return content.stack.hasImage(listed.getFirst()) ? listed.getFirst() : null;
        }
        if (content.stack.hasImage(shortname)) return shortname;
        String guess = "textures/items/" + shortname;
        return content.stack.hasImage(guess) ? guess : null;
    }

    /**
     * The first square frame of a vertical animation strip, scaled down to fit within
     * {@link #MAX_ICON_SIZE} if larger.
     */
    static PackImage icon(PackImage image) {
        // A frame is cut only when height is a whole multiple of width, so a 16x64 strip gives a
        // 16x16 frame while 16x40 is left whole.
        PackImage frame = image.height > image.width && image.height % image.width == 0
                ? image.crop(0, 0, image.width, image.width) : image;
        if (frame.width <= MAX_ICON_SIZE && frame.height <= MAX_ICON_SIZE) return frame;
        // For example, 128x128 gives 64x64 and 200x100 gives 64x32. The max(1, ...) keeps a thin
        // side at 1 or more.
        float shrink = (float) MAX_ICON_SIZE / Math.max(frame.width, frame.height);
        return frame.scaled(
                Math.max(1, Math.round(frame.width * shrink)),
                Math.max(1, Math.round(frame.height * shrink)));
    }

    private static byte[] model(String parent, String texture) {
        JsonObject json = new JsonObject();
        json.addProperty("parent", parent);
        JsonObject textures = new JsonObject();
        textures.addProperty("layer0", "talrorix:item/" + texture);
        json.add("textures", textures);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] item(String model) {
        JsonObject inner = new JsonObject();
        inner.addProperty("type", "minecraft:model");
        inner.addProperty("model", "talrorix:item/" + model);
        JsonObject json = new JsonObject();
        json.add("model", inner);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Stable, valid resource path from an arbitrary texture name: lower-cased, invalid
     *  characters replaced, truncated, and suffixed with a short hash of the original name. */
    public static String sanitize(String name) {
        // For example, "Items/Apple Red.png" becomes "items/apple_red.png_" followed by 8 hex
        // digits.
        String lower = name.toLowerCase(Locale.ROOT).replace('\\', '/');
        StringBuilder out = new StringBuilder(lower.length());
        // Stops once 96 characters have been written.
        for (int i = 0; i < lower.length() && out.length() < 96; i++) {
            char c = lower.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '/' || c == '.' || c == '_' || c == '-';
            out.append(ok ? c : '_');
        }
        // This collapses repeated slashes, trims slashes at either end, and turns a dot right
        // after or right before a slash into an underscore.
        String cleaned = out.toString().replaceAll("/+", "/")
                .replaceAll("^/|/$", "")
                .replace("/.", "/_").replace("./", "_/");
        if (cleaned.isEmpty()) cleaned = "x";
        // The hash is taken over the unmodified name, so names that clean to the same text still
        // get distinct paths.
        return cleaned + "_" + shortHash(name);
    }

    static String shortHash(String text) {
        try {
            // SHA-1 must be present on every Java platform, so the catch below is not expected to
            // run. The result is the first 4 digest bytes as 8 hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
