/*
 * Static helpers that make form text fit a pixel width: either cut to one line in display order,
 * or wrapped and capped at a line count.
 */
package dev.talrorix.translate.form.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Fits form text into a width: one line cut at the width, or wrapped lines up to a count. */
public final class TextFit {
    private TextFit() {
    }

    /** The text on one line, cut where it reaches the width. */
    public static FormattedCharSequence fit(Font font, Component text, int width) {
        // A negative width is raised to zero before cutting.
        return Language.getInstance().getVisualOrder(font.substrByWidth(text, Math.max(0, width)));
    }

    /** The text wrapped to the width, keeping at most maxLines lines. */
    public static List<FormattedCharSequence> wrap(Font font, Component text, int width, int maxLines) {
        // The width is raised to at least 1, so split always receives a positive width.
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
        // The list is copied only when trimmed. Five wrapped lines with maxLines 3 give the first
        // three, and a negative maxLines gives an empty list.
        return lines.size() > maxLines ? List.copyOf(lines.subList(0, Math.max(0, maxLines))) : lines;
    }
}
