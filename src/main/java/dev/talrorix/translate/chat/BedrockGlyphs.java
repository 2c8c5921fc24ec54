package dev.talrorix.translate.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.objects.AtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Maps the private-use codepoints Bedrock uses for inline glyphs to Java
 * components: vanilla atlas sprites with a shortcode fallback, plain text, or
 * translatable labels.
 */
public final class BedrockGlyphs {
    /** Private-use range that may hold a replaceable glyph. */
    private static final int FIRST = 0xE000;
    /**
     * mayReplace only looks in this range, so a VANILLA key outside it is never reached from text
     * formatting.
     */
    private static final int LAST = 0xE1FF;

    private static final Identifier GUI = Identifier.withDefaultNamespace("gui");
    private static final Identifier ITEMS = Identifier.withDefaultNamespace("items");
    private static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");

    /**
     * Filled only during class initialisation and only read afterwards. Keys do not overlap, so no
     * put overwrites another.
     */
    private static final Map<Integer, Supplier<MutableComponent>> VANILLA = new HashMap<>();

    static {
        // Vanilla sprites, with the shortcode as fallback text.
        sprite(0xE100, GUI, "hud/food_full", ":shank:");
        sprite(0xE101, GUI, "hud/armor_full", ":armor:");
        sprite(0xE10C, GUI, "hud/heart/full", ":heart:");
        sprite(0xE108, ITEMS, "item/wooden_pickaxe", ":wood_pickaxe:");
        sprite(0xE109, ITEMS, "item/wooden_sword", ":wood_sword:");
        sprite(0xE10A, BLOCKS, "block/crafting_table_front", ":crafting_table:");
        sprite(0xE10B, BLOCKS, "block/furnace_front", ":furnace:");

        text(0xE0FF, "\u00A0"); // no-break space
        text(0xE106, "\u2606"); // empty star
        text(0xE107, "\u2605"); // filled star

        // Mouse buttons, in two rows 16 codepoints apart.
        for (int accent = 0; accent <= 16; accent += 16) {
            label(0xE060 + accent, "mouse_left", "[LMB]");
            label(0xE061 + accent, "mouse_right", "[RMB]");
            label(0xE062 + accent, "mouse_middle", "[MMB]");
            label(0xE063 + accent, "mouse", "[Mouse]");
        }

        // Controller buttons: Xbox, PlayStation and Switch layouts.
        buttons(0xE000, "A", "B", "X", "Y", "LB", "RB", "LT", "RT",
                "Select", "Start", "LS", "RS", "\u2191", "\u2190", "\u2193", "\u2192");
        buttons(0xE020, "\u2715", "\u25CB", "\u25A1", "\u25B3", "L1", "R1", "L2", "R2",
                "Touch Pad", "Options", "L3", "R3", "\u2191", "\u2190", "\u2193", "\u2192");
        buttons(0xE040, "A", "B", "X", "Y", "L", "R", "ZL", "ZR",
                "-", "+", "LS", "RS", "\u2191", "\u2190", "\u2193", "\u2192");
    }

    private BedrockGlyphs() {
    }

    private static void sprite(int codepoint, Identifier atlas, String sprite, String shortcode) {
        // The sprite info is built once per codepoint and shared. The supplier creates only a new
        // component, with the shortcode literal as fallback text.
        AtlasSprite info = new AtlasSprite(atlas, Identifier.withDefaultNamespace(sprite));
        VANILLA.put(codepoint, () -> Component.object(info, Component.literal(shortcode)));
    }

    private static void text(int codepoint, String text) {
        VANILLA.put(codepoint, () -> Component.literal(text));
    }

    private static void label(int codepoint, String key, String english) {
        // The client's translation for this key is shown when it has one, otherwise the English
        // label.
        VANILLA.put(codepoint, () -> Component.translatableWithFallback("talrorix.chat.glyph." + key, english));
    }

    private static void buttons(int first, String... labels) {
        for (int i = 0; i < labels.length; i++) {
            String label = "[" + labels[i] + "]";
            VANILLA.put(first + i, () -> Component.literal(label));
        }
    }

    /**
     * True when {@code text} contains a character in the private-use range that
     * may have a replacement.
     */
    public static boolean mayReplace(CharSequence text) {
        // Works per UTF-16 char. The whole range lies in the Basic Multilingual Plane, so no
        // surrogate pairs are involved.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= FIRST && c <= LAST) return true;
        }
        return false;
    }

    /**
     * The Java component for a private-use codepoint, or null when there is none
     * and it has to reach the player unchanged.
     *
     * <p>Built on each call, since callers restyle the returned mutable component.
     */
    public static MutableComponent replacement(int codepoint) {
        // Callers pass a char, which widens to the int key.
        Supplier<MutableComponent> factory = VANILLA.get(codepoint);
        return factory == null ? null : factory.get();
    }
}
