// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Widths count 6 per code point here, unlike Minecraft, which uses each glyph's own advance;
     * substrByWidth and split below neither trim nor wrap.
     */
    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((position, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * GLYPH_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / GLYPH_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public Component substrByWidth(Component text, int maxWidth) {
        return text;
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return List.of(text.getVisualOrderText());
    }
}
