/*
 * Reads a stack of Bedrock resource packs into lookup tables: language strings, glyph pages,
 * texture and block tables, item icons, sound definitions and event sounds, client entities and
 * attachables, materials, geometry, render and animation controllers, animations, and text markers
 * and prefixes taken from UI JSON. build runs the readers in a fixed order through step, which
 * records a reader as skipped when the shared deadline has passed or when the reader throws, and
 * keeps whatever the reader had already stored. Directory readers cap their file lists with files
 * and check cut before each file. The recursive walks over UI and event-sound JSON instead check
 * busy, which reads the clock only every 256 calls and latches pastDeadline. The sound reader
 * depends on the blocks table that the texture reader fills, and the UI reader carries variable
 * scopes and binding aliases down each file's tree, deferring unresolved variable references to a
 * UiScan that is resolved after all files are read.
 */
package dev.talrorix.translate.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.login.ClientEnvironment;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.BedrockPack;
import dev.talrorix.translate.pack.content.LenientJson;
import dev.talrorix.translate.pack.content.PackStack;
import dev.talrorix.translate.pack.model.Animation;
import dev.talrorix.translate.pack.model.AnimationController;
import dev.talrorix.translate.pack.model.ClientEntity;
import dev.talrorix.translate.pack.model.GeometryParser;
import dev.talrorix.translate.pack.model.RenderController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content of a {@link PackStack} distilled into lookup tables.
 * <p>
 * Each reader is time-bounded and skips what it cannot read; parts left out are listed in {@link #skipped}.
 */
public final class PackContent {
    /** Content of an empty pack stack. */
    public static final PackContent EMPTY = new PackContent(PackStack.EMPTY);

    /** One entry of {@code sound_definitions.json}. */
    public record SoundDefinition(String name, String category, float maxDistance,
                                  List<SoundFile> files) {
    }

    /** Weighted file inside a {@link #sounds} definition. */
    public record SoundFile(String path, float volume, float pitch, int weight, boolean stream) {
    }

    /**
     * The pack stack this content was read from; the readers query it for file lists, owning packs
     * and per-pack reads, walking it bottom to top or top to bottom as each needs.
     */
    public final PackStack stack;
    /** Translations by key, from {@code texts/en_US.lang} overlaid with the client's locale. */
    public final Map<String, String> lang = new HashMap<>();
    /** Glyph page image path by page number, from {@code font/glyph_XX}. */
    public final Map<Integer, String> glyphPages = new LinkedHashMap<>();

    /** Texture paths per shorthand, from {@code textures/item_texture.json}. */
    public final Map<String, List<String>> itemTextures = new HashMap<>();
    /** Icon shorthand per item identifier, from the item definitions' {@code minecraft:icon}. */
    public final Map<String, String> itemIcons = new HashMap<>();
    /** Texture element per shorthand, from {@code textures/terrain_texture.json}. */
    public final Map<String, JsonElement> terrainTextures = new HashMap<>();
    /** Block entries from {@code blocks.json}. */
    public final Map<String, JsonElement> blocks = new HashMap<>();
    /** Ticks per frame and blend flag per texture, from {@code textures/flipbook_textures.json}. */
    public final Map<String, float[]> flipbooks = new HashMap<>();

    /** Client entity definitions by identifier. */
    public final Map<String, ClientEntity> entities = new HashMap<>();
    /** Attachables by identifier, also indexed by each item they bind to. */
    public final Map<String, ClientEntity> attachables = new HashMap<>();
    /** Parent material per material name. */
    public final Map<String, String> materialParents = new HashMap<>();
    /** Material definitions by name. */
    public final Map<String, MaterialDef> materialDefinitions = new HashMap<>();

    /** Geometries from the packs' {@code models} folder, falling back to vanilla geometry. */
    public final GeometryParser.Library geometries = new GeometryParser.Library(VanillaAssets::rawGeometry);

    /** Render controllers by id. */
    public final Map<String, RenderController> renderControllers = new HashMap<>();

    /** Animations and animation controllers by id. */
    public final Map<String, Animation> animations = new HashMap<>();
    public final Map<String, AnimationController> animationControllers = new HashMap<>();

    /** Sound definitions by lower-case name, from {@code sounds/sound_definitions.json}. */
    public final Map<String, SoundDefinition> sounds = new LinkedHashMap<>();

    /** Literal markers per UI text channel ({@code "title"}, {@code "tip"}, ...), from the UI files' bindings. */
    public final Map<String, Set<String>> uiMarkers = new HashMap<>();
    /** HUD text channels whose factory the pack marks as ignored. */
    public final Set<String> hiddenHudText = new LinkedHashSet<>();
    /** Prefix literals per form channel, from prefix tests in the UI files. */
    public final Map<String, Set<String>> uiPrefixes = new HashMap<>();
    /** Prefixes that hide a HUD channel's text, from {@code #visible} bindings. */
    public final Map<String, Set<HiddenPrefix>> hiddenPrefixes = new HashMap<>();
    /** Whether the pack hides the scoreboard sidebar's scores. */
    public boolean hidesSidebarScores;

    /** Counts per kind of what was read. */
    public final Map<String, Integer> fileCounts = new LinkedHashMap<>();
    /** Parts not read, with the reason. */
    public final Map<String, String> skipped = new LinkedHashMap<>();

    /** Event-to-sound rules, from {@code sounds.json}. */
    public final List<EventSound> eventSounds = new ArrayList<>();
    /** Sound group by block id, from {@code blocks.json}. */
    public final Map<String, String> blockSoundGroups = new HashMap<>();

    /** {@link System#nanoTime()} deadline for reading; {@code Long.MAX_VALUE} disables it. */
    private long deadline = Long.MAX_VALUE;
    /** Counts {@link #busy()} calls so the clock is read only every 256th call. */
    private long steps;
    /**
     * Set by busy() once its clock check finds the deadline passed, and never cleared, so every
     * later busy() call returns true without reading the clock; readUi and readEventSounds test it
     * after a walk to note the cut.
     */
    private boolean pastDeadline;

    /** Event sound rule: sound name plus volume and pitch ranges. */
    public record EventSound(String event, String key, String sound, float minVolume, float maxVolume,
                             float minPitch, float maxPitch) {
    }

    /**
     * A material definition: its parent, and the {@code +defines}, {@code -defines},
     * {@code +states} and {@code -states} it changes, with its blend factors.
     */
    public record MaterialDef(String parent, Set<String> addDefines, Set<String> removeDefines,
                              Set<String> addStates, Set<String> removeStates, String blendSrc, String blendDst) {}

    /** Hides a channel's text while it starts with a literal, optionally ignoring {@code §r} codes. */
    public record HiddenPrefix(String prefix, boolean afterReset) {
        /**
         * Null text is never hidden. With afterReset, every "§r" is removed before the prefix
         * test, so prefix "Hel" hides "§rHel§rlo" because it becomes "Hello"; without afterReset
         * the same text is not hidden, because it starts with "§r".
         */
        public boolean hides(String text) {
            if (text == null) {
                return false;
            }
            return (afterReset ? text.replace("§r", "") : text).startsWith(prefix);
        }
    }

    /**
     * Private, so instances come only from build or EMPTY; every table starts empty and is filled
     * by the readers.
     */
    private PackContent(PackStack stack) {
        this.stack = stack;
    }

    public static PackContent build(PackStack stack, String javaLocale) {
        // Gives the readers PARSE_BUDGET_MS from now: 15,000 ms times 1,000,000 is 15,000,000,000
        // ns, added to the current System.nanoTime().
        return build(stack, javaLocale, System.nanoTime() + PARSE_BUDGET_MS * 1_000_000L);
    }

    /**
     * deadlineNanos is compared with System.nanoTime() values, so it must come from that same
     * clock.
     */
    public static PackContent build(PackStack stack, String javaLocale, long deadlineNanos) {
        PackContent content = new PackContent(stack);
        // An empty stack returns at once: no reader runs, fileCounts and skipped stay empty, and
        // the deadline stays at Long.MAX_VALUE.
        if (stack.isEmpty()) {
            return content;
        }
        content.deadline = deadlineNanos;
        // The Java locale is turned into the Bedrock id used in the "texts/<locale>.lang" file
        // name.
        String locale = bedrockLocale(javaLocale);
        // Order matters: readSounds reads the blocks map that readTextureTables fills, so textures
        // must run before sounds, and if that step failed or was cut, blockSoundGroups holds only
        // what blocks received before then. All steps share one deadline, so once it passes, every
        // remaining step is noted as "time limit" without running.
        content.step("lang", () -> content.readLang(locale));
        content.step("glyphs", content::readGlyphs);
        content.step("ui", content::readUi);
        content.step("textures", content::readTextureTables);
        content.step("items", content::readItems);
        content.step("sounds", content::readSounds);
        content.step("entities", content::readEntities);
        content.step("materials", content::readMaterials);
        content.step("models", content::readGeometry);
        content.step("controllers", content::readControllers);
        content.step("animations", content::readAnimations);
        // With Long.MAX_VALUE restored, overTime() is false from now on, so later calls to cut()
        // on this instance never report a time limit; pastDeadline, if it was set, stays set.
        content.deadline = Long.MAX_VALUE;
        // One warning lists every skipped part together, and the debug counter grows by the number
        // of skipped parts.
        if (!content.skipped.isEmpty()) {
            DebugStats.add("pack.parse.skipped", content.skipped.size());
            Talrorix.LOG.warn("Parts of the server's resource packs were not read: {}",
                    content.skipped);
        }
        return content;
    }

    /** Runs one reader, noting it as skipped when over time or when it fails. */
    private void step(String name, Runnable reader) {
        // putIfAbsent keeps an earlier, more specific note stored under the same name, such as a
        // file cap noted by files().
        if (overTime()) {
            skipped.putIfAbsent(name, "time limit");
            return;
        }
        try {
            // A reader that throws part way through keeps everything it already put into the
            // tables; only its skipped entry records the failure.
            reader.run();
        } catch (RuntimeException | StackOverflowError e) {
            skipped.put(name, "failed: " + e);
            DebugStats.inc("pack.parse.failed");
            Talrorix.LOG.debug("Reading the packs' {} failed", name, e);
        }
    }

    /** Default time budget for reading the packs. */
    public static final long PARSE_BUDGET_MS = 15_000;

    private boolean overTime() {
        // Subtracting before comparing keeps the test right across wraparound of nanoTime values,
        // the comparison System.nanoTime documents; a deadline of Long.MAX_VALUE means no limit
        // and never reports over time.
        return deadline != Long.MAX_VALUE && System.nanoTime() - deadline > 0;
    }

    /** Whether the deadline has passed, checking the clock every 256 calls. */
    private boolean busy() {
        if (pastDeadline) {
            return true;
        }
        // The clock is read only when the incremented counter's low eight bits are zero (call 256,
        // 512, ...), which keeps System.nanoTime out of the hot path of the recursive walks; a
        // walk may therefore run up to 255 more calls after the deadline before it stops.
        if (((++steps) & 0xFF) == 0 && overTime()) {
            pastDeadline = true;
        }
        return pastDeadline;
    }

    /** Per-kind file cap. */
    static final int MAX_FILES = 20_000;

    /** Caps one kind's file list before any file is read, noting the rest as skipped. */
    private List<String> files(String kind, List<String> all) {
        // Lists of at most MAX_FILES entries pass through unchanged. For 25,000 files, a sublist
        // of exactly 20,000 is returned and the note reads "... of 25000 files"; the other 5,000
        // are never read. put overwrites any earlier note for the kind.
        if (all.size() > MAX_FILES) {
            skipped.put(kind, "only the first " + MAX_FILES + " of " + all.size() + " files");
            return all.subList(all.size() - MAX_FILES, all.size());
        }
        return all;
    }

    /** Notes a kind as partly read once over time. */
    private boolean cut(String kind) {
        // Unlike busy(), this reads the clock on every call; the readers call it once before each
        // file, and a true result ends their loop.
        if (!overTime()) {
            return false;
        }
        // putIfAbsent keeps a file-cap note from files() if one is already stored for the kind.
        skipped.putIfAbsent(kind, "time limit (partly read)");
        return true;
    }

    /** Bedrock locale id for a Java locale. */
    static String bedrockLocale(String javaLocale) {
        return ClientEnvironment.bedrockLanguage(javaLocale);
    }

    private void readLang(String locale) {
        // English strings are merged bottom to top, so a key in a higher pack replaces the same
        // key from a lower one.
        Map<String, String> base = new HashMap<>();
        for (BedrockPack pack : stack.bottomToTop()) {
            base.putAll(PackStack.parseLang(pack.read("texts/en_US.lang", MAX_TEXT_BYTES)));
        }
        lang.putAll(base);
        // The locale's strings are laid over all English strings, so a translated key replaces its
        // English text and a key the locale lacks keeps the English one; for "de_DE",
        // "texts/de_DE.lang" from each pack is applied bottom to top after English.
        // equalsIgnoreCase skips this for en_US in any letter case.
        if (!locale.equalsIgnoreCase("en_US")) {
            for (BedrockPack pack : stack.bottomToTop()) {
                lang.putAll(PackStack.parseLang(
                        pack.read("texts/" + locale + ".lang", MAX_TEXT_BYTES)));
            }
        }
        // This counts distinct keys after overlaying, not files.
        fileCounts.put("lang", lang.size());
    }

    /** Reads a JSON file from the pack that owns it. */
    private JsonObject json(String path) {
        // Gives null when no pack in the stack owns the path, and otherwise whatever the owning
        // pack's readJson returns.
        BedrockPack owner = stack.owner(path);
        return owner == null ? null : owner.readJson(path);
    }

    private void readGlyphs() {
        // Pages run from 1 to 255, so page 0 is never looked up. %02X gives two upper-case hex
        // digits, so page 10 becomes "font/glyph_0A" and page 171 "font/glyph_AB"; Locale.ROOT
        // keeps this independent of the default locale.
        for (int page = 1; page <= 0xFF; page++) {
            String extensionless = String.format(Locale.ROOT, "font/glyph_%02X", page);
            String path = extensionless + ".png";
            // A PNG that some pack owns is stored under its fixed ".png" path; otherwise the
            // extensionless base goes to each pack's resolveImage, and a page no pack resolves is
            // left out.
            BedrockPack owner = stack.owner(path);
            if (owner == null) {
                // Without a PNG, let each pack resolve the page's image itself.
                String alternative = owner(stack, extensionless);
                if (alternative != null) {
                    glyphPages.put(page, alternative);
                }
            } else {
                glyphPages.put(page, path);
            }
        }
        // The count is the number of pages found, not the number of files.
        fileCounts.put("glyphPages", glyphPages.size());
    }

    /** Image path for {@code base} from the top-most pack that resolves it. */
    private static String owner(PackStack stack, String base) {
        // Walks from the top pack down and returns the first non-null resolution, so a higher pack
        // wins; null when no pack resolves the base.
        for (BedrockPack pack : stack.topToBottom()) {
            String resolved = pack.resolveImage(base);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /** Reads the item, terrain, block and flipbook texture tables. */
    private void readTextureTables() {
        // Each table file found in the stack is merged in turn, and an entry replaces an earlier
        // one with the same shorthand, so the file visited last wins for each key. Entries whose
        // textures yield no path are left out.
        for (JsonObject json : stack.each("textures/item_texture.json", LenientJson::parseObject)) {
            JsonObject data = LenientJson.object(json, "texture_data");
            if (data == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                // An entry value that is not an object is passed to LenientJson.get as null.
                List<String> textures = texturePaths(LenientJson.get(
                        entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null, "textures"));
                if (!textures.isEmpty()) {
                    itemTextures.put(entry.getKey(), textures);
                }
            }
        }
        // Terrain entries keep the raw textures element (string, array or object) instead of a
        // path list, leaving its reading to the consumer; entries without textures are skipped.
        for (JsonObject json : stack.each("textures/terrain_texture.json", LenientJson::parseObject)) {
            JsonObject data = LenientJson.object(json, "texture_data");
            if (data == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                JsonElement textures = entry.getValue().isJsonObject()
                        ? LenientJson.get(entry.getValue().getAsJsonObject(), "textures") : null;
                if (textures != null) {
                    terrainTextures.put(entry.getKey(), textures);
                }
            }
        }
        // Only object-valued top-level members of blocks.json are kept, so primitive members are
        // skipped; readSounds later reads each kept entry's "sound" member.
        for (JsonObject json : stack.each("blocks.json", LenientJson::parseObject)) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    blocks.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Parsed with LenientJson.parse instead of parseObject because this table is a JSON array;
        // roots of any other kind are skipped.
        for (JsonElement json : stack.each("textures/flipbook_textures.json", LenientJson::parse)) {
            if (!json.isJsonArray()) {
                continue;
            }
            for (JsonElement entry : json.getAsJsonArray()) {
                String texture = LenientJson.string(entry, "flipbook_texture", null);
                if (texture == null) {
                    continue;
                }
                // ticks_per_frame defaults to 1 and is raised to at least 1, so 0 or -2 becomes 1
                // while 4 stays 4. The stored pair is {ticks, blend}, with blend 1 when
                // blend_frames is absent or true and 0 when false. Keys are lower-cased, so
                // "textures/blocks/Water" and "textures/blocks/water" share one entry.
                float ticks = Math.max(1, LenientJson.number(entry, "ticks_per_frame", 1));
                flipbooks.put(texture.toLowerCase(Locale.ROOT), new float[]{
                        ticks, LenientJson.bool(entry, "blend_frames", true) ? 1 : 0});
            }
        }
        // Only the item and terrain tables are counted; blocks and flipbooks get no count.
        fileCounts.put("itemTextures", itemTextures.size());
        fileCounts.put("terrainTextures", terrainTextures.size());
    }

    /** A table entry's {@code textures} as one or more pack-relative image paths. */
    public static List<String> texturePaths(JsonElement textures) {
        // Never returns null; a null element gives an empty list.
        List<String> out = new ArrayList<>();
        if (textures == null) {
            return out;
        }
        // A string gives one path: "textures/items/apple" becomes ["textures/items/apple"]. An
        // array may mix strings and objects: ["a", {"path": "b"}, {"x": 1}] becomes ["a", "b"],
        // and objects without a path are dropped. A number or boolean primitive is still taken as
        // text through getAsString.
        if (textures.isJsonPrimitive()) {
            out.add(textures.getAsString());
        } else if (textures.isJsonArray()) {
            for (JsonElement element : textures.getAsJsonArray()) {
                if (element.isJsonPrimitive()) {
                    out.add(element.getAsString());
                } else if (element.isJsonObject()) {
                    String path = LenientJson.string(element, "path", null);
                    if (path != null) {
                        out.add(path);
                    }
                }
            }
        } else if (textures.isJsonObject()) {
            // {@code {"path": "..."}} form
            String path = LenientJson.string(textures, "path", null);
            if (path != null) {
                out.add(path);
            }
        }
        return out;
    }

    private void readItems() {
        int count = 0;
        for (String path : files("items", stack.listUnique("items", ".json"))) {
            // cut is checked before each file, so at most one file's reading runs past the
            // deadline before the loop stops.
            if (cut("items")) {
                break;
            }
            JsonObject item = LenientJson.object(json(path), "minecraft:item");
            // Files without a minecraft:item object, or without description.identifier, are
            // skipped and not counted.
            if (item == null) {
                continue;
            }
            String id = LenientJson.string(LenientJson.object(item, "description"),
                    "identifier", null);
            if (id == null) {
                continue;
            }
            JsonObject components = LenientJson.object(item, "components");
            JsonElement icon = components == null ? null : LenientJson.get(components, "minecraft:icon");
            String shortname = null;
            // The icon may be a plain string ("apple"), an object with "texture" ({"texture":
            // "apple"}), or an object whose "textures" has "default" ({"textures": {"default":
            // "apple"}}); "texture" is preferred when both exist. Any other shape leaves the item
            // without an icon.
            if (icon != null && icon.isJsonPrimitive()) {
                shortname = icon.getAsString();
            } else if (icon != null && icon.isJsonObject()) {
                shortname = LenientJson.string(icon, "texture", null);
                if (shortname == null) {
                    shortname = LenientJson.string(LenientJson.object(icon, "textures"), "default", null);
                }
            }
            // An identifier found in two files is counted twice but stored once, and the later
            // file's icon replaces the earlier one.
            if (shortname != null) {
                itemIcons.put(id, shortname);
                count++;
            }
        }
        fileCounts.put("items", count);
    }

    /** Reads client entities and attachables. */
    private void readEntities() {
        // Both folders are read the same way; the count recorded is the number of files after
        // capping, taken before any file is read.
        for (String dir : new String[]{"entity", "attachables"}) {
            List<String> files = files(dir, stack.listUnique(dir, ".json"));
            fileCounts.put(dir, files.size());
            for (String path : files) {
                if (cut(dir)) {
                    break;
                }
                // One file may yield several definitions; a later one with the same identifier
                // replaces an earlier one in the same map.
                for (ClientEntity entity : ClientEntity.parse(json(path))) {
                    if (dir.equals("entity")) {
                        entities.put(entity.identifier(), entity);
                        continue;
                    }
                    // Identifiers and item names share this one map: an identifier key is stored
                    // with put, so it can replace an earlier entry stored under the same string as
                    // an item name, while item keys never replace an existing entry.
                    attachables.put(entity.identifier(), entity);
                    // An attachable also serves every item it names, unless another already does.
                    for (String item : entity.items().keySet()) {
                        attachables.putIfAbsent(item, entity);
                    }
                }
            }
        }
    }

    private void readMaterials() {
        // ".material" files are read through json(path), so they are taken as JSON like the other
        // files.
        List<String> files = files("materials", stack.listUnique("materials", ".material"));
        fileCounts.put("materials", files.size());
        for (String path : files) {
            if (cut("materials")) {
                break;
            }
            JsonObject materials = LenientJson.object(json(path), "materials");
            if (materials == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : materials.entrySet()) {
                // Material keys are "name" or "name:parent".
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                String key = entry.getKey();
                // Only the first colon splits: "entity_alphatest:entity" gives name
                // "entity_alphatest" and parent "entity", and "a:b:c" gives parent "b:c"; both
                // parts are trimmed and lower-cased. A trailing colon ("foo:") leaves the parent
                // null, and a leading one (":bar") gives an empty name, which is skipped.
                int colon = key.indexOf(':');
                String name = (colon < 0 ? key : key.substring(0, colon)).trim()
                        .toLowerCase(Locale.ROOT);
                String parent = colon < 0 || colon == key.length() - 1 ? null
                        : key.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
                if (name.isEmpty()) {
                    continue;
                }
                // Only keys with a parent enter materialParents, while materialDefinitions gets
                // every named material, a later definition with the same name replacing the
                // earlier one.
                if (parent != null) {
                    materialParents.put(name, parent);
                }
                JsonObject body = entry.getValue().getAsJsonObject();
                materialDefinitions.put(name, new MaterialDef(
                        parent, names(body, "+defines"), names(body, "-defines"),
                        names(body, "+states"), names(body, "-states"),
                        LenientJson.string(body, "blendSrc", null),
                        LenientJson.string(body, "blendDst", null)));
            }
        }
    }

    private static Set<String> names(JsonObject body, String key) {
        // A missing or non-array member gives the shared empty Set.of().
        JsonArray array = LenientJson.array(body, key);
        if (array == null) {
            return Set.of();
        }
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement element : array) {
            String value = LenientJson.asString(element, null);
            // Blank and non-string elements are dropped and the rest are trimmed, so " FOG " and
            // "FOG" collapse into one value.
            if (value != null && !value.isBlank()) {
                out.add(value.trim());
            }
        }
        // Set.copyOf returns an unmodifiable set whose iteration order is unspecified, so the
        // array's order is not kept for callers.
        return Set.copyOf(out);
    }

    private void readGeometry() {
        List<String> files = files("models", stack.listUnique("models", ".json"));
        fileCounts.put("models", files.size());
        for (String path : files) {
            if (cut("models")) {
                break;
            }
            try {
                // A bad file is skipped without a note in skipped; only the debug log records it,
                // and the loop goes on to the next file.
                geometries.addAll(GeometryParser.parse(json(path)));
            } catch (RuntimeException e) {
                // A single bad model file must not sink the rest.
                Talrorix.LOG.debug("Unreadable geometry file {}: {}", path, e.toString());
            }
        }
        // "models" counts files after capping, while "geometries" counts the entries the library
        // holds once reading ends.
        fileCounts.put("geometries", geometries.size());
    }

    private void readControllers() {
        // Render and animation controllers each get their own cap, count and cut note. Once the
        // deadline passes in the first loop, the second loop's first cut call is true as well, so
        // both kinds are noted as partly read.
        List<String> files = files("render_controllers",
                stack.listUnique("render_controllers", ".json"));
        fileCounts.put("render_controllers", files.size());
        for (String path : files) {
            if (cut("render_controllers")) {
                break;
            }
            for (RenderController controller : RenderController.parse(json(path))) {
                // A controller whose id repeats replaces the earlier one; the same holds for
                // animation controllers and animations.
                renderControllers.put(controller.id(), controller);
            }
        }
        List<String> animationControllers = files("animation_controllers",
                stack.listUnique("animation_controllers", ".json"));
        fileCounts.put("animation_controllers", animationControllers.size());
        for (String path : animationControllers) {
            if (cut("animation_controllers")) {
                break;
            }
            for (AnimationController controller : AnimationController.parse(json(path))) {
                this.animationControllers.put(controller.id(), controller);
            }
        }
    }

    private void readAnimations() {
        List<String> files = files("animations", stack.listUnique("animations", ".json"));
        fileCounts.put("animations", files.size());
        for (String path : files) {
            if (cut("animations")) {
                break;
            }
            for (Animation animation : Animation.parse(json(path))) {
                this.animations.put(animation.id(), animation);
            }
        }
    }

    private void readSounds() {
        // Sound definitions may also sit under __brarchive; read both.
        for (String path : new String[]{"sounds/sound_definitions.json",
                "__brarchive/sounds/sound_definitions.json"}) {
            // The plain path is read before the __brarchive one, so a name defined in both ends up
            // with the __brarchive definition.
            for (JsonObject json : stack.each(path, LenientJson::parseObject)) {
                // Without a "sound_definitions" member, the root object itself is taken as the
                // definition map; a "format_version" member is then skipped by name.
                JsonObject definitions = LenientJson.object(json, "sound_definitions");
                if (definitions == null) {
                    definitions = json;
                }
                for (Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
                    if (!entry.getValue().isJsonObject() || entry.getKey().equals("format_version")) {
                        continue;
                    }
                    JsonObject d = entry.getValue().getAsJsonObject();
                    List<SoundFile> files = new ArrayList<>();
                    JsonArray list = LenientJson.array(d, "sounds");
                    if (list != null) {
                        for (JsonElement s : list) {
                            if (s.isJsonPrimitive()) {
                                // A bare string becomes a file with volume 1, pitch 1, weight 1
                                // and no streaming.
                                files.add(new SoundFile(s.getAsString(), 1, 1, 1, false));
                            } else if (s.isJsonObject()) {
                                // Object entries without "name" are dropped.
                                String name = LenientJson.string(s, "name", null);
                                if (name == null) {
                                    continue;
                                }
                                // Weight is truncated to an int and then raised to at least 1: 2.7
                                // gives 2, and 0 or -3 gives 1.
                                files.add(new SoundFile(name, LenientJson.number(s, "volume", 1),
                                        LenientJson.number(s, "pitch", 1),
                                        Math.max(1, (int) LenientJson.number(s, "weight", 1)),
                                        LenientJson.bool(s, "stream", false)));
                            }
                        }
                    }
                    // A definition with no usable file is left out and does not replace an earlier
                    // one with the same name. The map key is lower-cased for lookup, while the
                    // record keeps the name as written; defaults are category "neutral" and
                    // max_distance 16.
                    if (!files.isEmpty()) {
                        sounds.put(entry.getKey().toLowerCase(Locale.ROOT),
                                new SoundDefinition(entry.getKey(),
                                        LenientJson.string(d, "category", "neutral"),
                                        LenientJson.number(d, "max_distance", 16), List.copyOf(files)));
                    }
                }
            }
        }
        fileCounts.put("sounds", sounds.size());
        // The rules from every pack's sounds.json are appended, so all packs' rules accumulate in
        // eventSounds instead of replacing one another.
        for (JsonObject json : stack.each("sounds.json", LenientJson::parseObject)) {
            readEventSounds(json);
        }
        // Block ids go through namespaced, so "stone" and "Minecraft:Stone" both become
        // "minecraft:stone"; blank sound groups are skipped.
        for (Map.Entry<String, JsonElement> entry : blocks.entrySet()) {
            String group = LenientJson.string(entry.getValue(), "sound", null);
            if (group != null && !group.isBlank()) {
                blockSoundGroups.put(namespaced(entry.getKey()), group);
            }
        }
        fileCounts.put("eventSounds", eventSounds.size());
    }

    /** Cap on event sound rules. */
    static final int MAX_EVENT_SOUNDS = 80_000;

    private void readEventSounds(JsonObject json) {
        // Individual events get an empty key and no defaults, volume or pitch, so each takes its
        // own values or 1.
        events("", LenientJson.object(LenientJson.object(json, "individual_event_sounds"),
                "events"), null, null, null);
        // Sections are read in this order; once soundsDone() turns true, every later section stops
        // at its first entry, so the sections at the end are the ones that lose entries.
        entityEvents(LenientJson.object(json, "entity_sounds"));
        groupEvents(LenientJson.object(json, "block_sounds"));
        JsonObject interactive = LenientJson.object(json, "interactive_sounds");
        if (interactive != null) {
            entityEvents(LenientJson.object(interactive, "entity_sounds"));
            groupEvents(LenientJson.object(interactive, "block_sounds"));
        }
        // pastDeadline is set only by busy(), so it is tested here; cut() then reads the clock,
        // which still shows the deadline passed, and notes "time limit (partly read)".
        if (pastDeadline) {
            // Keep what was read and note the cut.
            cut("sounds");
        } else if (eventSounds.size() >= MAX_EVENT_SOUNDS) {
            // Reaching exactly MAX_EVENT_SOUNDS is also noted, since later rules may have been
            // dropped.
            skipped.putIfAbsent("sounds", "only the first " + MAX_EVENT_SOUNDS + " event sounds");
        }
    }

    /** Whether event sound reading should stop: the cap is reached or time is up. */
    private boolean soundsDone() {
        // With the cap reached, the || stops before busy(), so the step counter does not advance.
        return eventSounds.size() >= MAX_EVENT_SOUNDS || busy();
    }

    /** {@code entity_sounds}: per-entity events, falling back to the section's defaults. */
    private void entityEvents(JsonObject section) {
        // A section without an "entities" object adds nothing, even when it has defaults.
        JsonObject entities = LenientJson.object(section, "entities");
        if (entities == null) {
            return;
        }
        JsonObject defaults = LenientJson.object(section, "defaults");
        JsonObject defaultEvents = LenientJson.object(defaults, "events");
        // An entity's own volume or pitch replaces the section default as a whole element; an
        // event's own volume or pitch replaces it again in eventSound.
        JsonElement defaultVolume = defaults == null ? null : LenientJson.get(defaults, "volume");
        JsonElement defaultPitch = defaults == null ? null : LenientJson.get(defaults, "pitch");
        for (Map.Entry<String, JsonElement> entry : entities.entrySet()) {
            if (soundsDone()) {
                return;
            }
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject entity = entry.getValue().getAsJsonObject();
            JsonElement volume = LenientJson.get(entity, "volume");
            JsonElement pitch = LenientJson.get(entity, "pitch");
            // Keys become "entity:" plus the namespaced id, so "Pig" gives "entity:minecraft:pig".
            events("entity:" + namespaced(entry.getKey()), LenientJson.object(entity, "events"),
                    defaultEvents, volume != null ? volume : defaultVolume,
                    pitch != null ? pitch : defaultPitch);
        }
    }

    /** {@code block_sounds}: events per block sound group. */
    private void groupEvents(JsonObject groups) {
        if (groups == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : groups.entrySet()) {
            if (soundsDone()) {
                return;
            }
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject group = entry.getValue().getAsJsonObject();
            // Group names are used as written after "block:", without lower-casing or a namespace,
            // and block sections have no defaults.
            events("block:" + entry.getKey(), LenientJson.object(group, "events"), null,
                    LenientJson.get(group, "volume"), LenientJson.get(group, "pitch"));
        }
    }

    private void events(String key, JsonObject events, JsonObject defaults, JsonElement volume, JsonElement pitch) {
        // With events {"hurt": {"sound": "a"}} and defaults {"hurt": {"sound": "b", "volume":
        // 0.5}, "death": "c"}, "hurt" becomes {"sound": "a", "volume": 0.5}, and "death" is then
        // added from the defaults as "c".
        if (events != null) {
            for (Map.Entry<String, JsonElement> event : events.entrySet()) {
                if (soundsDone()) {
                    return;
                }
                // An event inherits missing members from the default event of the same name.
                JsonElement fallback = defaults == null ? null : defaults.get(event.getKey());
                eventSound(event.getKey(), key, overlay(event.getValue(), fallback), volume, pitch);
            }
        }
        if (defaults != null) {
            for (Map.Entry<String, JsonElement> event : defaults.entrySet()) {
                if (soundsDone()) {
                    return;
                }
                // Defaults run only for names the own events lack, so each event name is added at
                // most once per key; has() matches the name exactly, case included.
                if (events == null || !events.has(event.getKey())) {
                    eventSound(event.getKey(), key, event.getValue(), volume, pitch);
                }
            }
        }
    }

    /**
     * Fills {@code sound}, {@code volume}, {@code pitch} and {@code default} missing from {@code value} with those
     * of {@code fallback}, merging nested {@code default} objects the same way.
     */
    private static JsonElement overlay(JsonElement value, JsonElement fallback) {
        // If either side is not an object, the value is returned unchanged: a string event "a"
        // with an object default stays "a", so it takes none of the default's volume or pitch.
        if (fallback == null || !value.isJsonObject() || !fallback.isJsonObject()) {
            return value;
        }
        JsonObject out = new JsonObject();
        // Only these four members are copied, so any other member of either object is dropped. Own
        // members win, except "default", where two objects are merged by the same rule one level
        // down.
        for (String member : new String[]{"sound", "volume", "pitch", "default"}) {
            JsonElement own = LenientJson.get(value.getAsJsonObject(), member);
            JsonElement base = LenientJson.get(fallback.getAsJsonObject(), member);
            JsonElement chosen = own == null ? base
                    : (member.equals("default") && base != null ? overlay(own, base) : own);
            if (chosen != null) {
                out.add(member, chosen);
            }
        }
        return out;
    }

    private void eventSound(String event, String key, JsonElement value, JsonElement volume, JsonElement pitch) {
        // Keeps the list at most MAX_EVENT_SOUNDS long.
        if (eventSounds.size() >= MAX_EVENT_SOUNDS) {
            return;
        }
        JsonElement sound = value;
        // Only when "sound" is absent and "default" is present does the nested default become the
        // sound: {"default": {"sound": "x", "volume": 2}} yields "x" at volume 2, and the outer
        // object's own volume and pitch are not read.
        if (value.isJsonObject() && LenientJson.get(value.getAsJsonObject(), "sound") == null
                && LenientJson.get(value.getAsJsonObject(), "default") != null) {
            // Without an own sound, use the nested default.
            sound = LenientJson.get(value.getAsJsonObject(), "default");
        }
        JsonElement v = volume;
        JsonElement p = pitch;
        String name;
        // A string sound uses the inherited volume and pitch, an object's own volume and pitch
        // replace them, and arrays and JSON nulls add nothing.
        if (sound.isJsonPrimitive()) {
            name = sound.getAsString();
        } else if (sound.isJsonObject()) {
            name = LenientJson.string(sound, "sound", null);
            JsonElement ownVolume = LenientJson.get(sound.getAsJsonObject(), "volume");
            JsonElement ownPitch = LenientJson.get(sound.getAsJsonObject(), "pitch");
            if (ownVolume != null) {
                v = ownVolume;
            }
            if (ownPitch != null) {
                p = ownPitch;
            }
        } else {
            return;
        }
        // An object without "sound" gives a null name and adds nothing; kept names are stored
        // lower-cased.
        if (name == null || name.isBlank()) {
            return;
        }
        float[] vr = range(v);
        float[] pr = range(p);
        eventSounds.add(new EventSound(event, key, name.toLowerCase(Locale.ROOT),
                vr[0], vr[1], pr[0], pr[1]));
    }

    /**
     * A volume or pitch as a range: a number gives a single value, an array {@code [min, max]} a range.
     * Absent is 1.
     */
    private static float[] range(JsonElement element) {
        // Absent gives [1, 1]; 0.8 gives [0.8, 0.8]; [0.8, 1.2] gives [0.8, 1.2]; [0.9] gives
        // [0.9, 0.9]. An unreadable first element falls back to 1, and an unreadable second
        // element falls back to the minimum.
        if (element == null) {
            return new float[]{1, 1};
        }
        if (element.isJsonArray() && !element.getAsJsonArray().isEmpty()) {
            JsonArray array = element.getAsJsonArray();
            float min = LenientJson.asFloat(array.get(0), 1);
            return new float[]{min, array.size() > 1 ? LenientJson.asFloat(array.get(1), min) : min};
        }
        float value = LenientJson.asFloat(element, 1);
        return new float[]{value, value};
    }

    static String namespaced(String identifier) {
        String lower = identifier.toLowerCase(Locale.ROOT);
        // "Pig" gives "minecraft:pig", and "Custom:Thing" keeps its namespace as "custom:thing".
        return lower.indexOf(':') >= 0 ? lower : "minecraft:" + lower;
    }

    /** Largest text file read. */
    static final int MAX_TEXT_BYTES = 16 * 1024 * 1024;
    /** Values kept per UI variable. */
    private static final int MAX_VARIABLE_VALUES = 64;

    private void readUi() {
        List<String> files = files("ui", stack.listUnique("ui", ".json"));
        fileCounts.put("ui", files.size());
        // One UiScan spans all files, so a variable defined in one file can resolve a reference
        // made in another.
        UiScan scan = new UiScan();
        for (String path : files) {
            if (cut("ui")) {
                break;
            }
            BedrockPack owner = stack.owner(path);
            // Each file's text is read up to MAX_TEXT_BYTES and parsed leniently. Any root kind is
            // walked, but only object roots get the factory and sidebar checks and a namespace.
            JsonElement root = owner == null ? null : LenientJson.parse(owner.read(path, MAX_TEXT_BYTES));
            if (root == null) {
                continue;
            }
            String namespace = "";
            if (root.isJsonObject()) {
                hudFactories(root.getAsJsonObject());
                namespace = LenientJson.string(root, "namespace", "").toLowerCase(Locale.ROOT);
                if (namespace.equals("scoreboard")) {
                    sidebarScores(root.getAsJsonObject());
                }
            }
            // The walk starts with an empty name, no scope and no aliases.
            scanUi(root, "", namespace, null, Map.of(), scan);
        }
        // scanUi stops through busy() without noting anything, so the cut is recorded here.
        if (pastDeadline) {
            cut("ui");
        }
        // Runs even after a cut, resolving the deferred references with whatever values were
        // collected.
        scan.resolveLate(this);
    }

    /** Nested UI variable definitions; inner scopes shadow outer ones. */
    private record UiScope(UiScope parent, Map<String, String> own) {
        /**
         * Returns the innermost value, so an outer {"$m": "a"} shadowed by an inner {"$m": "b"}
         * gives "b"; null when no scope in the chain defines the name or the scope is null.
         */
        static String get(UiScope scope, String name) {
            for (UiScope s = scope; s != null; s = s.parent) {
                String value = s.own.get(name);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * State of one UI pass: every variable value seen, bounded in names and values, and the variable references
     * to resolve once every file is read.
     */
    private static final class UiScan {
        /**
         * variables holds every value seen for a name in any file, regardless of scope; unresolved
         * maps each channel to the variable names that no enclosing scope defined where they were
         * used.
         */
        final Map<String, Set<String>> variables = new HashMap<>();
        final Map<String, Set<String>> unresolved = new LinkedHashMap<>();

        /**
         * A new name beyond MAX_VARIABLES is dropped entirely, values past MAX_VARIABLE_VALUES for
         * one name are dropped, and duplicate values are ignored.
         */
        void variable(String name, String value) {
            Set<String> values = variables.get(name);
            if (values == null) {
                if (variables.size() >= MAX_VARIABLES) {
                    return;
                }
                values = new LinkedHashSet<>();
                variables.put(name, values);
            }
            if (values.size() < MAX_VARIABLE_VALUES) {
                values.add(value);
            }
        }

        void resolveLate(PackContent content) {
            // Every value seen for a variable becomes a marker for each channel that referenced it
            // unresolved, subject to marker()'s filters; a name that was never defined adds
            // nothing.
            unresolved.forEach((channel, names) -> {
                for (String name : names) {
                    for (String value : variables.getOrDefault(name, Set.of())) {
                        content.marker(channel, value);
                    }
                }
            });
        }
    }

    /** Cap on distinct UI variable names. */
    private static final int MAX_VARIABLES = 64 * 1024;

    /** HUD text factories and the channel hidden when the pack marks them ignored. */
    private static final Map<String, String> HUD_FACTORIES = Map.of(
            "hud_tip_text_factory", "tip",
            "hud_popup_text_factory", "popup");

    /** Hides a channel when its factory sets {@code "ignored"} to true. */
    private void hudFactories(JsonObject file) {
        for (Map.Entry<String, JsonElement> entry : file.entrySet()) {
            String name = entry.getKey();
            int at = name.indexOf('@');
            if (at >= 0) {
                name = name.substring(0, at);
            }
            name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            String channel = HUD_FACTORIES.get(name);
            if (channel != null && entry.getValue().isJsonObject()) {
                JsonElement ignored = LenientJson.get(entry.getValue().getAsJsonObject(), "ignored");
                if (ignored != null && ignored.isJsonPrimitive()
                        && "true".equalsIgnoreCase(ignored.getAsString())) {
                    hiddenHudText.add(channel);
                }
            }
        }
    }

    /**
     * Detects a scoreboard sidebar whose {@code scores} control is ignored, invisible, or removed by a
     * modification.
     */
    private void sidebarScores(JsonObject file) {
        for (Map.Entry<String, JsonElement> entry : file.entrySet()) {
            String path = controlPath(entry.getKey());
            if (!path.startsWith("scoreboard_sidebar") || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject control = entry.getValue().getAsJsonObject();
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (last.equals("scores") && (isTrue(LenientJson.get(control, "ignored"))
                    || isFalse(LenientJson.get(control, "visible")))) {
                hidesSidebarScores = true;
            }
            JsonArray modifications = LenientJson.array(control, "modifications");
            if (modifications == null) {
                continue;
            }
            // A "remove" modification naming "scores" in any such control also sets the flag,
            // whatever that control's own last segment is.
            for (JsonElement modification : modifications) {
                if ("remove".equalsIgnoreCase(LenientJson.string(modification, "operation", ""))
                        && "scores".equalsIgnoreCase(LenientJson.string(modification, "control_name", ""))) {
                    hidesSidebarScores = true;
                }
            }
        }
    }

    private static String controlPath(String key) {
        int at = key.indexOf('@');
        // Keeps the text before the first '@', trimmed and lower-cased.
        return (at >= 0 ? key.substring(0, at) : key).trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isTrue(JsonElement value) {
        // Matches a JSON true or the string "true" in any case; isFalse works the same way for
        // false.
        return value != null && value.isJsonPrimitive()
                && "true".equalsIgnoreCase(value.getAsString());
    }

    private static boolean isFalse(JsonElement value) {
        return value != null && value.isJsonPrimitive()
                && "false".equalsIgnoreCase(value.getAsString());
    }

    /** Adds a marker unless it is blank, longer than 64 chars or only formatting codes. */
    private void marker(String channel, String marker) {
        // "§a§l" is rejected because it is only formatting pairs, while "§aVIP" is kept; the
        // 64-character limit counts chars.
        if (marker == null || marker.isBlank() || marker.length() > 64
                || marker.matches("(§.)+")) {
            return;
        }
        uiMarkers.computeIfAbsent(channel, k -> new LinkedHashSet<>()).add(marker);
    }

    /** Walks UI JSON for channel bindings compared with a literal or variable marker. */
    private void scanUi(JsonElement element, String name, String namespace, UiScope variables,
                        Map<String, String> aliases, UiScan scan) {
        // Once the deadline has passed, each call returns at once, so the walk unwinds without
        // visiting the rest.
        if (busy()) {
            return;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            UiScope scope = variables;
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // Variables are collected in a first pass over the object's members before any
                // member is walked, so every member sees them whatever the key order. A new scope,
                // chained to the enclosing one, is made only for objects that define at least one
                // variable.
                if (entry.getKey().startsWith("$") && entry.getValue().isJsonPrimitive()) {
                    if (scope == variables) {
                        scope = new UiScope(variables, new HashMap<>());
                    }
                    // A "$name|default" key defines "$name".
                    String variable = variableName(entry.getKey());
                    String value = entry.getValue().getAsString();
                    scope.own().put(variable, value);
                    scan.variable(variable, value);
                }
            }
            // Binding overrides apply to this control's own values, not to its child controls.
            Map<String, String> own = aliases;
            // Aliases built from this object's bindings replace the inherited ones for its own
            // members, the bindings array included, while "controls" children start with none;
            // objects without bindings pass the inherited aliases on.
            JsonArray bindings = LenientJson.array(object, "bindings");
            if (bindings != null) {
                own = bindingAliases(bindings);
                // name is the key under which this object was found, such as a control key, which
                // hiddenPrefixes maps to a HUD channel.
                hiddenPrefixes(name, namespace, bindings, own);
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                boolean children = entry.getKey().equalsIgnoreCase("controls");
                // Each member is walked under its own key as name; array elements keep the array's
                // name and share the enclosing scope.
                scanUi(entry.getValue(), entry.getKey(), namespace, scope,
                        children ? Map.of() : own, scan);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                scanUi(child, name, namespace, variables, aliases, scan);
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = element.getAsString();
            // Only strings containing '#' can name a binding, and '%' marks a possible prefix
            // test.
            if (text.indexOf('#') < 0) {
                return;
            }
            if (text.indexOf('%') >= 0) {
                prefixes(text, aliases);
            }
            // "(#hud_title_text_string - 'VIP')" gives channel "title" and marker "VIP".
            // "(#tip_text - $marker|x)" names variable "$marker", which is looked up in the
            // enclosing scopes and, if none defines it, queued in scan.unresolved for the channel.
            Matcher matcher = MARKER.matcher(text);
            while (matcher.find()) {
                List<String> channels = channels(matcher.group(1), aliases);
                if (channels.isEmpty()) {
                    continue;
                }
                // group(3) is the literal without its quotes and is null only in the variable
                // form; an empty literal '' gives "", which marker() rejects.
                String marker = matcher.group(3);
                String variable = marker == null ? variableName(matcher.group(2)) : null;
                if (variable != null) {
                    marker = UiScope.get(variables, variable);
                }
                for (String channel : channels) {
                    if (marker != null) {
                        marker(channel, marker);
                    } else {
                        // Resolved by {@link UiScan#resolveLate} once every file is read.
                        scan.unresolved.computeIfAbsent(channel,
                                k -> new LinkedHashSet<>()).add(variable);
                    }
                }
            }
        }
    }

    /**
     * Matches a prefix test {@code '%.Ns' * (#binding) = 'literal'}, optionally with {@code §r} removed from the
     * binding first.
     */
    private static final Pattern PREFIX_TEST = Pattern.compile(
            "'%\\.(\\d+)s'\\s*\\*\\s*\\(?\\s*(#[A-Za-z0-9_]+)\\s*(-\\s*'§r'\\s*)?\\)?\\s*\\)?\\s*=\\s*'([^']*)'");

    /** Channels whose prefixes are recorded. */
    private static final Set<String> PREFIX_CHANNELS = Set.of("form", "form_text", "form_button");

    private void prefixes(String expression, Map<String, String> aliases) {
        Matcher matcher = PREFIX_TEST.matcher(expression);
        while (matcher.find()) {
            // For "'%.3s' * #form_text = 'abc'", group 1 is "3", group 2 "#form_text" and group 4
            // "abc"; a "- '§r'" inside the parentheses fills group 3. "§a" is 2 chars but 3 UTF-8
            // bytes, since § takes two bytes, so a length of either 2 or 3 accepts it; literals
            // over 64 chars are dropped.
            String literal = matcher.group(4);
            int length;
            try {
                // \d+ admits only digits, so parseInt fails only on overflow, such as
                // "3000000000", and that match is skipped.
                length = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                continue;
            }
            // The tested length must match the literal in chars or in UTF-8 bytes.
            if (literal.isEmpty() || literal.length() > 64
                    || length != literal.length()
                    && length != literal.getBytes(StandardCharsets.UTF_8).length) {
                continue;
            }
            // Only channels in PREFIX_CHANNELS record the literal; #form_text feeds both "form"
            // and "form_text".
            for (String channel : channels(matcher.group(2), aliases)) {
                if (PREFIX_CHANNELS.contains(channel)) {
                    uiPrefixes.computeIfAbsent(channel, k -> new LinkedHashSet<>()).add(literal);
                }
            }
        }
    }

    /** Matches {@code (#binding - 'literal')} or {@code (#binding - $variable)}. */
    private static final Pattern MARKER = Pattern.compile(
            "\\(\\s*(#[A-Za-z0-9_]+)\\s*-\\s*('([^']*)'|\\$[A-Za-z0-9_.|]+)\\s*\\)");

    /**
     * Prefixes that hide a HUD text control: negated prefix tests in its {@code #visible} binding. Expressions
     * containing {@code or} are skipped.
     */
    private void hiddenPrefixes(String name, String namespace, JsonArray bindings, Map<String, String> aliases) {
        // Only files whose namespace is "hud" are checked.
        if (!namespace.equals("hud")) {
            return;
        }
        String path = controlPath(name);
        // The control key's last path segment picks the channel: "root/hud_title_text@x" gives
        // "hud_title_text" and so "title"; any other control is ignored.
        String controlChannel = TEXT_CONTROLS.get(path.substring(path.lastIndexOf('/') + 1));
        if (controlChannel == null) {
            return;
        }
        for (JsonElement binding : bindings) {
            // Only bindings whose target is "#visible", in any case, are read.
            if (!"#visible".equalsIgnoreCase(LenientJson.string(binding, "target_property_name", ""))) {
                continue;
            }
            String expression = LenientJson.string(binding, "source_property_name", "");
            // " or " is searched with surrounding spaces in the lower-cased text, so an "or"
            // written directly against a parenthesis is not caught.
            if (expression.isEmpty() || expression.toLowerCase(Locale.ROOT).contains(" or ")) {
                continue;
            }
            Matcher matcher = PREFIX_TEST.matcher(expression);
            while (matcher.find()) {
                // The text before the match must end with "not", followed only by spaces or '('.
                // "not ('%.2s' * #hud_title_text_string = 'ab')" on a title control gives
                // HiddenPrefix("ab", false) for "title".
                if (!NOT_BEFORE.matcher(expression.substring(0, matcher.start())).find()) {
                    continue;
                }
                List<String> channels = channels(matcher.group(2), aliases);
                // The tested binding, after aliases, must feed this control's own channel, so a
                // title control testing #tip_text adds nothing.
                if (!channels.contains(controlChannel)) {
                    continue;
                }
                String literal = matcher.group(4);
                int length;
                try {
                    length = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Same length rule as prefixes(): chars or UTF-8 bytes; a filled group 3 marks the
                // form that removes "§r", which sets afterReset.
                if (!literal.isEmpty()
                        && (length == literal.length()
                        || length == literal.getBytes(StandardCharsets.UTF_8).length)) {
                    hiddenPrefixes.computeIfAbsent(controlChannel, k -> new LinkedHashSet<>())
                            .add(new HiddenPrefix(literal, matcher.group(3) != null));
                }
            }
        }
    }

    /** A {@code not} right before a prefix test. */
    private static final java.util.regex.Pattern NOT_BEFORE =
            java.util.regex.Pattern.compile("(?i)\\bnot\\s*[(\\s]*$");

    /** Text channels per binding name. */
    private static final Map<String, List<String>> TEXT_BINDINGS = Map.of(
            "#hud_title_text_string", List.of("title"),
            "#hud_subtitle_text_string", List.of("subtitle"),
            "#hud_actionbar_text_string", List.of("actionbar"),
            "#tip_text", List.of("tip"),
            "#popup_text", List.of("popup"),
            "#form_text", List.of("form", "form_text"),
            "#title_text", List.of("form"),
            "#title", List.of("form"),
            "#form_button_text", List.of("form_button"));

    /** HUD channel per text control name. */
    private static final Map<String, String> TEXT_CONTROLS = Map.of(
            "hud_title_text", "title",
            "title_frame", "title",
            "title", "title",
            "subtitle_frame", "subtitle",
            "subtitle", "subtitle",
            "hud_actionbar_text", "actionbar",
            "actionbar_message", "actionbar");

    /** Channels of a binding, after applying aliases. */
    private static List<String> channels(String binding, Map<String, String> aliases) {
        // The binding is lower-cased and aliases are consulted first: with {"#text":
        // "#title_text"}, "#TEXT" becomes "#text", then "#title_text", then ["form"]. An unknown
        // binding gives an empty list.
        String lower = binding.toLowerCase(Locale.ROOT);
        String aliased = aliases.get(lower);
        if (aliased != null) {
            lower = aliased;
        }
        List<String> channels = TEXT_BINDINGS.get(lower);
        return channels == null ? List.of() : channels;
    }

    /** Override name to text binding name; the last binding wins per override. */
    private static Map<String, String> bindingAliases(JsonArray bindings) {
        // Starts from the shared empty Map.of() and allocates only when a binding aliases a known
        // text binding; bindings whose global name is not in TEXT_BINDINGS are ignored.
        Map<String, String> out = Map.of();
        for (JsonElement binding : bindings) {
            String global = LenientJson.string(binding, "binding_name", null);
            String override = LenientJson.string(binding, "binding_name_override", null);
            if (global == null || override == null) {
                continue;
            }
            global = global.trim().toLowerCase(Locale.ROOT);
            if (!TEXT_BINDINGS.containsKey(global)) {
                continue;
            }
            if (out.isEmpty()) {
                out = new HashMap<>();
            }
            out.put(override.trim().toLowerCase(Locale.ROOT), global);
        }
        return out;
    }

    /**
     * Variable name of a key: {@code "$player.font|default"} names {@code $player.font}.
     * The leading {@code $} is part of the name, matching how bindings reference them.
     */
    private static String variableName(String key) {
        // pipe > 0 leaves a key that starts with '|' unchanged, as it does a key with no pipe such
        // as "$player.font".
        int pipe = key.indexOf('|');
        return pipe > 0 ? key.substring(0, pipe) : key;
    }

    /** Read-only view of {@link #uiMarkers}. */
    public Map<String, Set<String>> markers() {
        // The outer map is a new copy, so channels added to uiMarkers later do not appear in it,
        // while the sets are unmodifiable views, so markers added later to an existing channel do
        // show through.
        Map<String, Set<String>> out = new HashMap<>();
        uiMarkers.forEach((k, v) -> out.put(k, Collections.unmodifiableSet(v)));
        return Collections.unmodifiableMap(out);
    }

}
