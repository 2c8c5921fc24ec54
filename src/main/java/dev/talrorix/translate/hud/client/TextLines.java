package dev.talrorix.translate.hud.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Splits multi-line text components into per-line components, keeping the
 * style of each text segment.
 */
public final class TextLines {
    private TextLines() {
    }

    public static boolean isMultiLine(Component component) {
        return component.getString().indexOf('\n') >= 0;
    }

    /** Splits on '\n': the output always has {@code 1 + newlines} entries. */
    public static List<Component> split(Component component) {
        List<Component> lines = new ArrayList<>();
        // A single-element array lets the lambda swap in a fresh line component.
        MutableComponent[] line = {Component.empty()};
        component.visit((style, text) -> {
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                // For example, "a\nb\n" gives "a", "b" and an empty third line.
                if (text.charAt(i) == '\n') {
                    append(line[0], text.substring(start, i), style);
                    lines.add(line[0]);
                    line[0] = Component.empty();
                    start = i + 1;
                }
            }
            append(line[0], text.substring(start), style);
            // Returning empty keeps the visit going through every segment.
            return Optional.empty();
        }, Style.EMPTY);
        // The last line is always added, so an empty component yields one empty line.
        lines.add(line[0]);
        return lines;
    }

    /** Joins source lines with spaces. The original component is returned for
     * single-line input so its siblings and style tree remain intact. */
    public static Component singleLine(Component component) {
        if (!isMultiLine(component)) {
            return component;
        }

        MutableComponent out = Component.empty();
        List<Component> lines = split(component);
        for (int i = 0; i < lines.size(); i++) {
            // For example, "a\nb" becomes "a b".
            if (i > 0) {
                out.append(" ");
            }
            out.append(lines.get(i));
        }
        return out;
    }

    private static void append(MutableComponent line, String text, Style style) {
        // Empty pieces are skipped so lines carry no empty literal siblings.
        if (!text.isEmpty()) {
            line.append(Component.literal(text).withStyle(style));
        }
    }
}
