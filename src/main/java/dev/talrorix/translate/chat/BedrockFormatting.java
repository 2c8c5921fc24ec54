package dev.talrorix.translate.chat;

import java.util.function.IntPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Bedrock section-code colors and formatting -> Java {@link Component}. */
public final class BedrockFormatting {
    /** The section sign that starts a formatting code. */
    public static final char SECTION = '\u00a7';

    /** Bedrock code char -> color. */
    private static final TextColor[] COLORS = new TextColor[128];

    static {
        legacy('0', ChatFormatting.BLACK);
        legacy('1', ChatFormatting.DARK_BLUE);
        legacy('2', ChatFormatting.DARK_GREEN);
        legacy('3', ChatFormatting.DARK_AQUA);
        legacy('4', ChatFormatting.DARK_RED);
        legacy('5', ChatFormatting.DARK_PURPLE);
        legacy('6', ChatFormatting.GOLD);
        legacy('7', ChatFormatting.GRAY);
        legacy('8', ChatFormatting.DARK_GRAY);
        legacy('9', ChatFormatting.BLUE);
        legacy('a', ChatFormatting.GREEN);
        legacy('b', ChatFormatting.AQUA);
        legacy('c', ChatFormatting.RED);
        legacy('d', ChatFormatting.LIGHT_PURPLE);
        legacy('e', ChatFormatting.YELLOW);
        legacy('f', ChatFormatting.WHITE);
        // Bedrock-only color codes.
        rgb('g', 0xDDD605);
        rgb('h', 0xE3D4D1);
        rgb('i', 0xCECACA);
        rgb('j', 0x443A3B);
        rgb('m', 0x971607);
        rgb('n', 0xB4684D);
        rgb('p', 0xDEB12D);
        rgb('q', 0x47A036);
        rgb('s', 0x2CBAA8);
        rgb('t', 0x21497B);
        rgb('u', 0x9A5CC6);
        rgb('v', 0xEB7114);
    }

    private BedrockFormatting() {
    }

    private static void legacy(char code, ChatFormatting formatting) {
        COLORS[code] = TextColor.fromLegacyFormat(formatting);
    }

    private static void rgb(char code, int rgb) {
        COLORS[code] = TextColor.fromRgb(rgb);
    }

    /** The color for a Bedrock code char, null when the char is not a color code. */
    public static TextColor color(char code) {
        return code < COLORS.length ? COLORS[code] : null;
    }

    /** True for any Bedrock formatting char (color, bold, italic, obfuscated, reset). */
    public static boolean isCode(char code) {
        // k, l, o and r are the only non-color codes. 'm' and 'n' are colors here, not
        // strikethrough or underline.
        return color(code) != null
                || code == 'k' || code == 'l' || code == 'o' || code == 'r';
    }

    /**
     * Convert Bedrock-formatted text to a styled component. Plain text stays a
     * literal. Unknown {@code §x} pairs are dropped, as is a trailing {@code §}.
     */
    public static MutableComponent toComponent(String text) {
        return toComponent(text, null);
    }

    /**
     * As {@link #toComponent(String)}, also replacing private-use glyphs through
     * {@link BedrockGlyphs}. Codepoints for which {@code serverGlyph} is true are
     * drawn by the server's font and pass through unchanged.
     */
    public static MutableComponent toComponent(String text, IntPredicate serverGlyph) {
        // Never returns null. Null or empty text gives an empty component.
        if (text == null || text.isEmpty()) return Component.empty();

        // With no private-use char present, glyph work is skipped, so the literal fast path below
        // can still apply.
        if (serverGlyph != null && !BedrockGlyphs.mayReplace(text)) serverGlyph = null;
        if (text.indexOf(SECTION) < 0 && serverGlyph == null) return Component.literal(text);

        MutableComponent root = Component.empty();
        StringBuilder run = new StringBuilder();
        // A flushed run with an all-null style renders as a plain segment.
        TextColor color = null;
        Boolean bold = null, italic = null, obfuscated = null;

        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c != SECTION) {
                run.append(c);
                continue;
            }
            // A lone section sign at the end has no code after it and is dropped.
            if (i + 1 >= length) break; // a trailing lone section sign has no code to follow
            char code = text.charAt(++i);
            TextColor next = color(code);
            // Example: "§zhi" yields "hi".
            if (next == null && !isCode(code)) continue; // unknown code, drop the pair
            // flush at every code so styles stay component-local, no color bleed
            flush(root, run, color, bold, italic, obfuscated, serverGlyph);
            if (next != null) {
                // Only the color changes. Bold and the other flags carry over, so "§l§cX" gives X
                // in bold red.
                color = next; // a color replaces the previous one
            } else if (code == 'k') {
                obfuscated = Boolean.TRUE;
            } else if (code == 'l') {
                bold = Boolean.TRUE;
            } else if (code == 'o') {
                italic = Boolean.TRUE;
            } else { // 'r' reset
                color = null;
                bold = Boolean.FALSE;
                italic = Boolean.FALSE;
                obfuscated = Boolean.FALSE;
            }
        }
        flush(root, run, color, bold, italic, obfuscated, serverGlyph);
        return root;
    }

    private static void flush(MutableComponent root, StringBuilder run, TextColor color,
                              Boolean bold, Boolean italic, Boolean obfuscated, IntPredicate serverGlyph) {
        // Each segment is a sibling of the root and carries its full style.
        if (run.isEmpty()) return;
        // Null values leave the corresponding style attribute unset.
        Style style = Style.EMPTY.withColor(color).withBold(bold)
                .withItalic(italic).withObfuscated(obfuscated);

        if (serverGlyph != null && BedrockGlyphs.mayReplace(run)) {
            // Split around replaced glyphs, keeping the run's style on the text
            // between them.
            int from = 0;
            for (int i = 0; i < run.length(); i++) {
                char c = run.charAt(i);
                // A char the server font draws stays in the text even when it has a replacement.
                MutableComponent image = serverGlyph.test(c) ? null : BedrockGlyphs.replacement(c);
                if (image == null) continue;
                if (i > from) root.append(Component.literal(run.substring(from, i)).withStyle(style));
                // The glyph takes the run's style too, so a preceding color code applies to it.
                root.append(image.withStyle(style));
                from = i + 1;
            }
            if (from < run.length()) root.append(Component.literal(run.substring(from)).withStyle(style));
            run.setLength(0);
            return;
        }

        root.append(Component.literal(run.toString()).withStyle(style));
        run.setLength(0);
    }

    /** Remove Bedrock formatting codes, leaving the literal text. */
    public static String strip(String text) {
        // Returns null for null. Text with no section sign is returned as the same instance.
        if (text == null || text.indexOf(SECTION) < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == SECTION) {
                // Every pair is dropped, known code or not. Example: "§cRed§" gives "Red".
                i++; // skip the code char; a trailing lone section drops out too
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
