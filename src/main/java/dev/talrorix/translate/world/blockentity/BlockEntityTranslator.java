/*
 * Converts one Bedrock block-entity NBT map into the Java block-entity compound, choosing a branch
 * by the block's tag in toJava. Each branch reads Bedrock keys with defaults, renames or rescales
 * them, and writes Java keys into a single output compound. Items go through BlockEntityItems and
 * text through BedrockText, and both are then encoded with codecs over registry-aware ops built
 * from the session. Signs take the longest path: sign folds three Bedrock layouts into one side
 * map, signText picks the nearest dye and the glow flag, and splitLines breaks the text into lines
 * and carries formatting from one line to the next. Spawner entity ids resolve through a rename
 * table and then the Java entity registry.
 */
package dev.talrorix.translate.world.blockentity;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.interaction.BlockEditors;
import dev.talrorix.translate.world.block.BlockMappings;
import dev.talrorix.translate.world.block.BlockTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtList;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureMirror;
import org.cloudburstmc.protocol.bedrock.data.structure.StructureRotation;

/**
 * Rebuild the Java block-entity NBT of a Bedrock block entity: sign text + colour + glow, banner
 * patterns, lectern book, campfire/shelf/chiseled-bookshelf contents, decorated-pot sherds, brushable
 * block, vault, mob and trial spawners, structure-block fields, end-gateway link, jukebox record,
 * beacon effects, command block, comparator, and the generic "CustomName".
 *
 * <p>A translate failure on any one block entity must not stall the chunk, so {@link #toJava} guards
 * each block entity and falls back to an empty compound.
 */
public final class BlockEntityTranslator {

    // Bedrock int → Java SYMBOL names.
    private static final String[] ROTATIONS = {"NONE", "CLOCKWISE_90", "CLOCKWISE_180", "COUNTERCLOCKWISE_90"};
    /**
     * Indexed by the Bedrock mirror integer, like ROTATIONS; structure writes a name only when the
     * index is in range.
     */
    private static final String[] MIRRORS = {"NONE", "FRONT_BACK", "LEFT_RIGHT"};
    /**
     * Indexed by the Bedrock "data" value; structure writes the literal "DATA" for any value
     * outside these six slots.
     */
    private static final String[] STRUCTURE_MODES = {"DATA", "SAVE", "LOAD", "CORNER", "DATA", "DATA"};

    // Bedrock entity ids whose Java names differ. Everything else is looked up in the Java registry as-is.
    private static final Map<String, String> ENTITY_RENAMES = Map.ofEntries(
            Map.entry("minecraft:boat", "minecraft:oak_boat"),
            Map.entry("minecraft:chest_boat", "minecraft:oak_chest_boat"),
            Map.entry("minecraft:ender_crystal", "minecraft:end_crystal"),
            Map.entry("minecraft:evocation_fang", "minecraft:evoker_fangs"),
            Map.entry("minecraft:evocation_illager", "minecraft:evoker"),
            Map.entry("minecraft:eye_of_ender_signal", "minecraft:eye_of_ender"),
            Map.entry("minecraft:fireworks_rocket", "minecraft:firework_rocket"),
            Map.entry("minecraft:fishing_hook", "minecraft:fishing_bobber"),
            Map.entry("minecraft:npc", "minecraft:mannequin"),
            Map.entry("minecraft:thrown_trident", "minecraft:trident"),
            Map.entry("minecraft:tropicalfish", "minecraft:tropical_fish"),
            Map.entry("minecraft:villager_v2", "minecraft:villager"),
            Map.entry("minecraft:wind_charge_projectile", "minecraft:wind_charge"),
            Map.entry("minecraft:breeze_wind_charge_projectile", "minecraft:breeze_wind_charge"),
            Map.entry("minecraft:wither_skull_dangerous", "minecraft:wither_skull"),
            Map.entry("minecraft:xp_bottle", "minecraft:experience_bottle"),
            Map.entry("minecraft:xp_orb", "minecraft:experience_orb"),
            Map.entry("minecraft:zombie_pigman", "minecraft:zombified_piglin"),
            Map.entry("minecraft:zombie_villager_v2", "minecraft:zombie_villager"));

    // Bedrock beacon effect ids mapped to Java effects; other ids are dropped.
    private static final Map<Integer, String> BEACON_EFFECTS = Map.of(
            1, "minecraft:speed", 3, "minecraft:haste", 5, "minecraft:strength",
            8, "minecraft:jump_boost", 10, "minecraft:regeneration", 11, "minecraft:resistance");

    // Formatting-code letters after §: obfuscated, bold, strikethrough, underlined, italic.
    private static final String STYLE_CODES = "klmno";
    /**
     * Each side of a Java sign gets exactly this many messages: splitLines keeps at most this many
     * lines and signText pads the rest with empty components.
     */
    private static final int SIGN_LINES = 4;

    private BlockEntityTranslator() {}

    /** The Java block-entity compound for one Bedrock block entity. */
    public static CompoundTag toJava(TalrorixSession session, BlockMappings mappings, BlockTag tag, BlockState javaState, NbtMap be, BlockPos pos) {
        // Filled by the branch for the tag; tags without a branch return it empty.
        CompoundTag out = new CompoundTag();
        // A null Bedrock map yields an empty compound before the session is used.
        if (be == null) {
            return out;
        }
        // Registry-aware ops let the item and text codecs encode registry references; it is
        // created before the guard, so a failure here does not take the empty fallback.
        RegistryOps<Tag> ops = session.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        try {
            switch (tag) {
                case SIGN, HANGING_SIGN -> sign(session, be, out, ops);
                case BANNER -> banner(session, be, out, ops);
                case LECTERN -> {
                    // A book is written only when hasBook is non-zero; without it the lectern gets
                    // neither Book nor Page.
                    if (BlockEntityItems.number(be.get("hasBook"), 0) != 0) {
                        ItemStack book = BlockEntityItems.toJava(session, be.getCompound("book", NbtMap.EMPTY));
                        // If the Bedrock book converts to an empty stack, a plain writable book is
                        // substituted so the lectern still holds a book.
                        if (book.isEmpty()) {
                            book = new ItemStack(Items.WRITABLE_BOOK);
                        }
                        out.store("Book", ItemStack.CODEC, ops, book);
                        out.putInt("Page", BlockEntityItems.number(be.get("page"), 0));
                    }
                }
                case CAMPFIRE -> {
                    List<ItemStackWithSlot> items = new ArrayList<>();
                    // Bedrock keys Item1..Item4 become Java slots 0..3; empty stacks are skipped
                    // but the others keep their slot, e.g. only Item3 set gives one entry in slot
                    // 2.
                    for (int i = 0; i < 4; i++) {
                        ItemStack stack = BlockEntityItems.toJava(session, be.getCompound("Item" + (i + 1), NbtMap.EMPTY));
                        if (!stack.isEmpty()) {
                            items.add(new ItemStackWithSlot(i, stack));
                        }
                    }
                    out.store("Items", ItemStackWithSlot.CODEC.listOf(), ops, items);
                }
                case SHELF -> {
                    List<ItemStackWithSlot> items = new ArrayList<>();
                    List<NbtMap> list = be.getList("Items", NbtType.COMPOUND, List.of());
                    // Only the first three entries are read; each uses its Slot value, or its list
                    // position when Slot is missing, and stacks outside slots 0..2 are dropped.
                    for (int i = 0; i < Math.min(3, list.size()); i++) {
                        NbtMap entry = list.get(i);
                        int slot = BlockEntityItems.number(entry.get("Slot"), i);
                        ItemStack stack = BlockEntityItems.toJava(session, entry);
                        if (!stack.isEmpty() && slot >= 0 && slot < 3) {
                            items.add(new ItemStackWithSlot(slot, stack));
                        }
                    }
                    out.store("Items", ItemStackWithSlot.CODEC.listOf(), ops, items);
                }
                case CHISELED_BOOKSHELF -> {
                    List<ItemStackWithSlot> items = new ArrayList<>();
                    List<NbtMap> list = be.getList("Items", NbtType.COMPOUND, List.of());
                    // Unlike the shelf, the list position is the slot, so the first six entries
                    // map to slots 0..5 and empty ones leave gaps.
                    for (int i = 0; i < Math.min(6, list.size()); i++) {
                        ItemStack stack = BlockEntityItems.toJava(session, list.get(i));
                        if (!stack.isEmpty()) {
                            items.add(new ItemStackWithSlot(i, stack));
                        }
                    }
                    out.store("Items", ItemStackWithSlot.CODEC.listOf(), ops, items);
                    // A missing LastInteractedSlot is written as -1.
                    out.putInt("last_interacted_slot", BlockEntityItems.number(be.get("LastInteractedSlot"), -1));
                }
                case DECORATED_POT -> decoratedPot(session, be, out, ops);
                case BRUSHABLE_BLOCK -> {
                    // A missing direction defaults to -1, which the range check turns into no
                    // hit_direction key.
                    int direction = BlockEntityItems.number(be.get("brush_direction"), -1);
                    if (direction >= 0 && direction <= 5) {   // out of range = no direction
                        out.putInt("hit_direction", direction);
                    }
                    ItemStack item = BlockEntityItems.toJava(session, be.getCompound("item", NbtMap.EMPTY));
                    if (!item.isEmpty()) {
                        out.store("item", ItemStack.CODEC, ops, item);
                    }
                }
                case VAULT -> {
                    // shared_data is always written, even empty; the Java range key adds an s
                    // (connected_particles_range).
                    CompoundTag shared = new CompoundTag();
                    ItemStack display = BlockEntityItems.toJava(session, be.getCompound("display_item", NbtMap.EMPTY));
                    if (!display.isEmpty()) {
                        shared.store("display_item", ItemStack.CODEC, ops, display);
                    }
                    if (be.get("connected_particle_range") instanceof Number particleRange) {
                        shared.putDouble("connected_particles_range", particleRange.doubleValue());
                    }
                    out.put("shared_data", shared);
                }
                case MOB_SPAWNER -> spawner(be, out);
                case TRIAL_SPAWNER -> {
                    // Only a compound spawn_data whose TypeId resolves to a Java entity is copied,
                    // and only as the entity id; anything else leaves spawn_data out.
                    if (be.get("spawn_data") instanceof NbtMap spawnData) {
                        String id = javaEntity(spawnData.getString("TypeId", ""));
                        if (id != null) {
                            CompoundTag entity = new CompoundTag();
                            entity.putString("id", id);
                            CompoundTag data = new CompoundTag();
                            data.put("entity", entity);
                            out.put("spawn_data", data);
                        }
                    }
                }
                case STRUCTURE_BLOCK -> structure(be, out);
                case END_GATEWAY -> {
                    // Age is widened to a long whatever numeric type Bedrock stored.
                    if (be.get("Age") instanceof Number age) {
                        out.putLong("Age", age.longValue());
                    }
                    // The exit position needs a list of exactly three elements; num turns any
                    // non-number element into 0.
                    if (be.get("ExitPortal") instanceof NbtList<?> list && list.size() == 3) {
                        out.putIntArray("exit_portal", new int[] {num(list.get(0)), num(list.get(1)), num(list.get(2))});
                    }
                }
                case JUKEBOX -> {
                    ItemStack record = BlockEntityItems.toJava(session, be.getCompound("RecordItem", NbtMap.EMPTY));
                    if (!record.isEmpty()) {
                        out.store("RecordItem", ItemStack.CODEC, ops, record);
                    }
                }
                case BEACON -> {
                    // Both effects go through the same table; a missing, zero, negative or
                    // unmapped id writes no key.
                    beaconEffect(be.get("primary"), "primary_effect", out);
                    beaconEffect(be.get("secondary"), "secondary_effect", out);
                    customName(session, be, out, ops);
                }
                case COMMAND_BLOCK -> {
                    // Missing fields get defaults: empty command, zero success count, output
                    // tracking on, and powered, conditionMet and auto off.
                    out.putString("Command", be.getString("Command", ""));
                    out.putInt("SuccessCount", BlockEntityItems.number(be.get("SuccessCount"), 0));
                    out.putBoolean("TrackOutput", BlockEntityItems.number(be.get("TrackOutput"), 1) != 0);
                    out.putBoolean("powered", BlockEntityItems.number(be.get("powered"), 0) != 0);
                    out.putBoolean("conditionMet", BlockEntityItems.number(be.get("conditionMet"), 0) != 0);
                    out.putBoolean("auto", BlockEntityItems.number(be.get("auto"), 0) != 0);
                    // LastOutput is a translation key with parameters; translate it into a text component.
                    String lastOutput = be.getString("LastOutput", "");
                    // A missing LastOutputParams list translates the key with no parameters; an
                    // empty LastOutput writes nothing.
                    if (!lastOutput.isEmpty()) {
                        List<String> params = be.getList("LastOutputParams", NbtType.STRING, List.of());
                        out.store("LastOutput", ComponentSerialization.CODEC, ops, BedrockText.translate(session, lastOutput, params));
                    }
                    if (be.get("LastExecution") instanceof Number lastExecution) {
                        out.putLong("LastExecution", lastExecution.longValue());
                    }
                    customName(session, be, out, ops);
                }
                // A missing OutputSignal is written as 0.
                case COMPARATOR -> out.putInt("OutputSignal", BlockEntityItems.number(be.get("OutputSignal"), 0));
                // These tags carry only a custom name here; their contents are not written by this
                // method.
                case BARREL, BLAST_FURNACE, BREWING_STAND, CHEST, TRAPPED_CHEST, DISPENSER, DROPPER,
                        ENCHANTING_TABLE, FURNACE, HOPPER, SHULKER_BOX, SMOKER, CRAFTER -> customName(session, be, out, ops);
                // Other tags return the empty compound.
                default -> {
                }
            }
            return out;
        } catch (RuntimeException e) {
            DebugStats.inc("world.blockEntityErrors");
            Talrorix.LOG.debug("Could not translate Bedrock {} block entity at {}", tag, pos, e);
            return new CompoundTag();
        }
    }

    /** Copies the Bedrock "CustomName" as a Java text component. */
    private static void customName(TalrorixSession session, NbtMap be, CompoundTag out, RegistryOps<Tag> ops) {
        // A missing or empty name writes no CustomName key.
        String name = be.getString("CustomName", "");
        if (!name.isEmpty()) {
            out.store("CustomName", ComponentSerialization.CODEC, ops, BedrockText.format(session, name));
        }
    }

    // ---- signs --------------------------------------------------------------------------------

    private static void sign(TalrorixSession session, NbtMap be, CompoundTag out, RegistryOps<Tag> ops) {
        // The back side is read only from BackText; a missing one becomes an empty side below.
        NbtMap back = be.getCompound("BackText", null);
        NbtMap front;
        // Three layouts are tried in order: a FrontText compound, then Text1..Text4 strings, then
        // a top-level Text string; a sign with none of these gets empty text.
        if (be.get("FrontText") instanceof NbtMap frontText) {
            front = frontText;   // current format
        } else if (be.get("Text1") instanceof String) {
            // Legacy format: four per-line entries, joined with a line break and a reset code.
            StringBuilder text = new StringBuilder();
            // For Text1 "A", Text2 "B" and empty Text3 and Text4 this builds "A\n§rB\n§r\n§r"; the
            // §r at each line start cancels whatever formatting splitLines carries over from the
            // line before.
            for (int i = 1; i <= SIGN_LINES; i++) {
                if (i > 1) {
                    text.append("\n§r");
                }
                text.append(be.getString("Text" + i, ""));
            }
            // IgnoreLighting 0 makes signText treat this legacy side as not glowing, and
            // formatting persistence is switched on.
            front = NbtMap.builder().putString("Text", text.toString())
                    .putByte("IgnoreLighting", (byte) 0).putByte("PersistFormatting", (byte) 1).build();
        } else if (be.get("Text") instanceof String) {
            // An older `Text`-only sign stored at the top level.
            NbtMapBuilder legacy = be.toBuilder();
            // The builder holds the whole top-level map, so signText reads Text, SignTextColor and
            // the glow keys straight from the block entity; HideGlowOutline is forced on only when
            // TextIgnoreLegacyBugResolved is missing or zero.
            if (BlockEntityItems.number(be.get("TextIgnoreLegacyBugResolved"), 0) == 0) {
                legacy.putByte("HideGlowOutline", (byte) 1);   // without the fix flag, show no glow
            }
            front = legacy.build();
        } else {
            front = NbtMap.EMPTY;
        }

        // Both sides are always written, even when empty; is_waxed defaults to false.
        out.store("front_text", SignText.CODEC, ops, signText(session, front));
        out.store("back_text", SignText.CODEC, ops, signText(session, back == null ? NbtMap.EMPTY : back));
        out.putBoolean("is_waxed", BlockEntityItems.number(be.get("IsWaxed"), 0) != 0);
    }

    /**
     * One side of a Bedrock sign as a Java {@link SignText}. The sign colour is the closest Java dye;
     * when the Bedrock colour is not close to that dye, each line is prefixed with the exact RGB colour.
     */
    static SignText signText(TalrorixSession session, NbtMap text) {
        // Defaults: formatting persists, the outline is shown, and the colour is opaque black.
        String raw = text.getString("Text", "");
        boolean persist = BlockEntityItems.number(text.get("PersistFormatting"), 1) != 0;
        // An absent or non-numeric IgnoreLighting counts as ignoring lighting; only a numeric zero
        // turns it off, and glowing also needs the outline not hidden.
        boolean ignoreLighting = !(text.get("IgnoreLighting") instanceof Number lighting) || lighting.intValue() != 0;
        boolean hideOutline = BlockEntityItems.number(text.get("HideGlowOutline"), 0) != 0;
        int argb = text.get("SignTextColor") instanceof Number n ? n.intValue() : 0xFF000000;
        boolean glowing = ignoreLighting && !hideOutline;

        DyeColor dye = closestDye(argb);
        // The distance sums absolute RGB differences and ignores alpha. The default 0xFF000000
        // picks black at distance 0, so no prefix is added; a colour like 0xFF0A0A0A is 30 from
        // black, so it gets the exact-RGB prefix unless some other dye is within 6.
        boolean exact = colorDistance(bedrockSignColor(dye), argb) <= 6;   // close enough to the dye colour
        // Persist decides whether formatting carries from one line to the next; see splitLines.
        String[] lines = splitLines(raw, persist);
        List<Component> messages = new ArrayList<>(SIGN_LINES);

        for (int i = 0; i < SIGN_LINES; i++) {
            // Missing lines, and every line when alpha is below 100 (e.g. 0x50 = 80), become empty
            // components; the dye and glow flag are still set.
            if (i < lines.length && (argb >>> 24 & 0xFF) >= 100 /* nearly transparent text stays empty */) {
                Component line = BedrockText.format(session, lines[i]);
                if (!exact) {
                    // Prefix with the exact Bedrock colour so custom text colours are preserved.
                    MutableComponent colored = Component.empty().withStyle(style -> style.withColor(TextColor.fromRgb(argb & 0xFFFFFF)));
                    line = colored.append(line);
                }
                messages.add(line);
            } else {
                messages.add(Component.empty());
            }
        }
        // The same list fills both message arguments.
        return new SignText(messages, messages, dye, glowing);
    }

    /**
     * Split sign text into at most four lines. With persisted formatting, the colour and styles active at the
     * end of one line are re-emitted as § codes at the start of the next.
     */
    /** Maximum sign text length, in UTF-16 units. */
    static final int MAX_SIGN_TEXT = 4096;

    static String[] splitLines(String text, boolean persist) {
        // Cap the text length before splitting.
        if (text.length() > MAX_SIGN_TEXT) {
            text = text.substring(0, MAX_SIGN_TEXT);
        }
        // The limit of five keeps everything after the fourth break in one extra element, which
        // copyOf drops: "a\nb\nc\nd\ne\nf" keeps a..d. Fewer breaks give a shorter array, which
        // signText pads.
        String[] split = text.split("\n", SIGN_LINES + 1);
        String[] lines = split.length > SIGN_LINES ? Arrays.copyOf(split, SIGN_LINES) : split;
        if (!persist) {
            return lines;   // no formatting carried across lines
        }
        String carry = "";
        for (int i = 0; i < lines.length; i++) {
            // The carry is prepended before scanning, so formatting keeps flowing through lines
            // that set none of their own.
            String line = carry + lines[i];
            lines[i] = line;
            char color = 0;
            int styles = 0;   // bit i = STYLE_CODES[i]
            // Scans § pairs; the j++ at the end skips the code letter, and a lone § as the last
            // character is ignored because j + 1 must be in range.
            for (int j = 0; j + 1 < line.length(); j++) {
                if (line.charAt(j) != '§') {
                    continue;
                }
                char code = Character.toLowerCase(line.charAt(j + 1));
                int style = STYLE_CODES.indexOf(code);
                // A reset clears colour and styles, and a new colour also clears styles, so only
                // styles set after the last colour survive; unknown letters change nothing.
                if (code == 'r') {
                    color = 0;
                    styles = 0;
                } else if (isColorCode(code)) {
                    color = code;
                    styles = 0;
                } else if (style >= 0) {
                    styles |= 1 << style;
                }
                j++;
            }
            // The carry is rebuilt as the colour first, then the style codes in STYLE_CODES order,
            // e.g. colour c with bold and italic gives "§c§l§o".
            StringBuilder active = new StringBuilder();
            if (color != 0) {
                active.append('§').append(color);
            }
            for (int s = 0; s < STYLE_CODES.length(); s++) {
                if ((styles & (1 << s)) != 0) {
                    active.append('§').append(STYLE_CODES.charAt(s));
                }
            }
            carry = active.toString();
        }
        return lines;
    }

    /** 0-9 and a-v minus the style and reset letters (klmnor). */
    private static boolean isColorCode(char code) {
        // Letters p, q, s, t, u and v also count as colours here; splitLines tests for 'r' before
        // calling, and this check keeps 'r' out as well.
        return (code >= '0' && code <= '9') || (code >= 'a' && code <= 'v' && "klmnor".indexOf(code) < 0);
    }

    /** The RGB a dye's sign text colour is compared as; black maps to 0. */
    static int bedrockSignColor(DyeColor dye) {
        // The mask drops the alpha byte of the dye's diffuse colour so it compares as plain RGB.
        return dye == DyeColor.BLACK ? 0x000000 : (dye.getTextureDiffuseColor() & 0xFFFFFF);
    }

    /**
     * A linear search over all dyes; strict less-than keeps the first dye in DyeColor order on a
     * tie, and the BLACK start value is only a placeholder because any real distance beats
     * Integer.MAX_VALUE.
     */
    static DyeColor closestDye(int argb) {
        DyeColor best = DyeColor.BLACK;
        int bestDistance = Integer.MAX_VALUE;
        for (DyeColor dye : DyeColor.values()) {
            int distance = colorDistance(bedrockSignColor(dye), argb);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = dye;
            }
        }
        return best;
    }

    private static int colorDistance(int a, int b) {
        // Sum of per-channel differences over the three colour bytes; alpha is never compared, so
        // the result runs from 0 to 765.
        return Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF))
                + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    // ---- banners ------------------------------------------------------------------------------

    private static void banner(TalrorixSession session, NbtMap be, CompoundTag out, RegistryOps<Tag> ops) {
        List<NbtMap> patterns;
        // Any Type other than 1, including a missing one, reads the stored Patterns list.
        if (BlockEntityItems.number(be.get("Type"), 0) == 1) {   // Type 1: fixed pattern set
            // Each fixed layer is built in Bedrock colour numbering through pattern, so it goes
            // through the same conversion as stored patterns.
            patterns = List.of(pattern("mr", DyeColor.CYAN), pattern("bs", DyeColor.LIGHT_GRAY),
                    pattern("cs", DyeColor.GRAY), pattern("bo", DyeColor.LIGHT_GRAY), pattern("ms", DyeColor.BLACK),
                    pattern("hh", DyeColor.LIGHT_GRAY), pattern("mc", DyeColor.LIGHT_GRAY), pattern("bo", DyeColor.BLACK));
        } else {
            patterns = be.getList("Patterns", NbtType.COMPOUND, List.of());
        }
        ListTag javaPatterns = new ListTag();
        for (NbtMap pattern : patterns) {
            String code = pattern.getString("Pattern", "");
            String javaPattern = BannerPatterns.javaPattern(code);
            if (javaPattern == null) {
                DebugStats.inc("world.unknownBannerPatterns");   // unmapped → skip
                continue;
            }
            int bedrockColor = BlockEntityItems.number(pattern.get("Color"), 0);   // 0=black..15=white
            CompoundTag layer = new CompoundTag();
            layer.putString("pattern", javaPattern);
            // Bedrock numbers colours in reverse of Java dye ids: Bedrock 0 gives id 15 and 15
            // gives id 0; the mask keeps the id in 0..15, so -1 becomes 15 and maps to id 0.
            layer.putString("color", DyeColor.byId(15 - (bedrockColor & 0xF)).getSerializedName());
            javaPatterns.add(layer);
        }
        out.put("patterns", javaPatterns);
        customName(session, be, out, ops);
    }

    private static NbtMap pattern(String code, DyeColor javaColor) {
        // Inverse of the mapping in banner: CYAN id 9 is stored as 6, and banner turns 6 back into
        // 9.
        return NbtMap.builder().putString("Pattern", code).putInt("Color", 15 - javaColor.getId()).build();
    }

    // ---- decorated pot ------------------------------------------------------------------------

    private static void decoratedPot(TalrorixSession session, NbtMap be, CompoundTag out, RegistryOps<Tag> ops) {
        // Bedrock list order maps to back, left, right, front; only the first four entries are
        // used.
        List<String> sherds = be.getList("sherds", NbtType.STRING, List.of());
        String[] sides = {"back", "left", "right", "front"};
        CompoundTag javaSherds = new CompoundTag();
        for (int i = 0; i < Math.min(4, sherds.size()); i++) {
            String id = sherds.get(i);
            // Bricks and ids unknown to the Java item registry leave the side unset.
            if (!id.isEmpty() && !id.equals("minecraft:brick")) {
                Identifier key = Identifier.tryParse(id);
                // tryParse gives null for a string that is not a valid identifier, so malformed
                // ids also leave the side unset.
                if (key != null && !BuiltInRegistries.ITEM.getOptional(key).isEmpty()) {
                    CompoundTag item = new CompoundTag();
                    item.putString("id", key.toString());
                    javaSherds.put(sides[i], item);
                }
            }
        }
        // sherds is written even when every side was skipped.
        out.put("sherds", javaSherds);
        ItemStack item = BlockEntityItems.toJava(session, be.getCompound("item", NbtMap.EMPTY));
        if (!item.isEmpty()) {
            out.store("item", ItemStack.CODEC, ops, item);
        }
    }

    // ---- mob spawner --------------------------------------------------------------------------

    private static void spawner(NbtMap be, CompoundTag out) {
        // Only numeric keys are copied, under the same names; shortValue narrows, so 40000 would
        // become -25536.
        for (String key : new String[] {"Delay", "MinSpawnDelay", "MaxSpawnDelay", "SpawnCount", "MaxNearbyEntities", "RequiredPlayerRange", "SpawnRange"}) {
            if (be.get(key) instanceof Number n) {
                out.putShort(key, n.shortValue());   // Java spawner fields are all Short
            }
        }
        // A missing or unresolvable EntityIdentifier leaves SpawnData out.
        String id = javaEntity(be.getString("EntityIdentifier", ""));
        if (id != null) {
            CompoundTag entity = new CompoundTag();
            entity.putString("id", id);
            CompoundTag spawnData = new CompoundTag();
            spawnData.put("entity", entity);
            out.put("SpawnData", spawnData);
        }
    }

    /**
     * Bedrock entity identifier → Java entity id (e.g. {@code "pig" → "minecraft:pig"}), via the rename table
     * then a registry lookup. Null when it can't be resolved (skip the spawn data rather than fabricate a wrong mob).
     */
    static String javaEntity(String bedrock) {
        if (bedrock == null || bedrock.isEmpty()) {
            return null;
        }
        // A bare name gets the minecraft namespace, then the lower-cased id is looked up in
        // ENTITY_RENAMES: "minecraft:Zombie_Pigman" becomes "minecraft:zombified_piglin", and ids
        // not in the table go on lower-cased.
        String name = bedrock.indexOf(':') < 0 ? "minecraft:" + bedrock : bedrock;
        name = ENTITY_RENAMES.getOrDefault(name.toLowerCase(Locale.ROOT), name.toLowerCase(Locale.ROOT));
        Identifier id = Identifier.tryParse(name);
        // The id is returned only if the Java entity registry contains it, so renamed targets are
        // checked too.
        if (id != null && BuiltInRegistries.ENTITY_TYPE.getOptional(id).isPresent()) {
            return id.toString();
        }
        return null;
    }

    // ---- structure block / beacon / misc parsers ----------------------------------------------

    private static void structure(NbtMap be, CompoundTag out) {
        // An out-of-range rotation or mirror writes no key, and the shift below then uses index 0
        // for it.
        int rotation = BlockEntityItems.number(be.get("rotation"), 0);
        if (rotation >= 0 && rotation < ROTATIONS.length) {
            out.putString("rotation", ROTATIONS[rotation]);
        }
        int mirror = BlockEntityItems.number(be.get("mirror"), 0);
        if (mirror >= 0 && mirror < MIRRORS.length) {
            out.putString("mirror", MIRRORS[mirror]);
        }
        // A missing value defaults to index 4, and any value outside 0..5 also gives "DATA".
        int mode = BlockEntityItems.number(be.get("data"), 4);   // Bedrock stores the mode under "data"
        out.putString("mode", mode >= 0 && mode < STRUCTURE_MODES.length ? STRUCTURE_MODES[mode] : "DATA");

        if (be.get("integrity") instanceof Number integrityValue) {
            // e.g. 100 becomes 1.0 and 50 becomes 0.5.
            out.putFloat("integrity", integrityValue.floatValue() / 100f);   // Bedrock stores a percentage
        }
        out.putString("name", be.getString("structureName", ""));   // Bedrock's is "structureName", not "name"

        // Remove the rotation/mirror-dependent shift from the X and Z offsets for Java.
        int sizeX = BlockEntityItems.number(be.get("xStructureSize"), 0);
        int sizeZ = BlockEntityItems.number(be.get("zStructureSize"), 0);
        // The shift depends on rotation, mirror and the X and Z sizes, with missing sizes taken as
        // 0. values() is indexed by ordinal, so the Bedrock number is used as the enum position;
        // an X offset of 5 with a shift X of 2 writes posX 3.
        Vector3i shift = BlockEditors.structureOffsetShift(
                StructureRotation.values()[rotation >= 0 && rotation < 4 ? rotation : 0],
                StructureMirror.values()[mirror >= 0 && mirror < 3 ? mirror : 0], sizeX, sizeZ);
        if (be.get("xStructureOffset") instanceof Number xOffset) {
            out.putInt("posX", xOffset.intValue() - shift.getX());
        }
        // Y gets no shift and is copied unchanged when numeric.
        copyInt(be, "yStructureOffset", out, "posY");
        if (be.get("zStructureOffset") instanceof Number zOffset) {
            out.putInt("posZ", zOffset.intValue() - shift.getZ());
        }
        copyInt(be, "xStructureSize", out, "sizeX");
        copyInt(be, "yStructureSize", out, "sizeY");
        copyInt(be, "zStructureSize", out, "sizeZ");

        // Defaults when missing: entities ignored, not powered, air not shown, bounding box shown;
        // Bedrock removeBlocks feeds Java showair.
        out.putBoolean("ignoreEntities", BlockEntityItems.number(be.get("ignoreEntities"), 1) != 0);
        out.putBoolean("powered", BlockEntityItems.number(be.get("isPowered"), 0) != 0);
        out.putBoolean("showair", BlockEntityItems.number(be.get("removeBlocks"), 0) != 0);
        out.putBoolean("showboundingbox", BlockEntityItems.number(be.get("showBoundingBox"), 1) != 0);  // default true

        // The seed is written only when present and numeric.
        if (be.get("seed") instanceof Number seedValue) {
            out.putLong("seed", seedValue.longValue());
        }
    }

    /**
     * Writes only when the Bedrock value is numeric, truncating it to int; otherwise the Java key
     * is absent.
     */
    private static void copyInt(NbtMap be, String from, CompoundTag out, String to) {
        if (be.get(from) instanceof Number n) {
            out.putInt(to, n.intValue());
        }
    }

    /**
     * A non-number, zero or negative id writes nothing and leaves the key absent.
     */
    private static void beaconEffect(Object id, String key, CompoundTag out) {
        if (id instanceof Number n && n.intValue() > 0) {
            String effect = BEACON_EFFECTS.get(n.intValue());
            if (effect != null) {
                out.putString(key, effect);
            }   // unmapped → dropped
        }
    }

    /**
     * Non-numbers count as 0, so a malformed ExitPortal element gives coordinate 0.
     */
    private static int num(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }
}
