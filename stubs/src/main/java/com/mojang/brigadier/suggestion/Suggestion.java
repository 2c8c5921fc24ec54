// Replacement for Brigadier (not served here): only what the mod uses.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/** One completion: the text that replaces {@code range} of the input, with an optional tooltip. */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion applied. */
    public String apply(String input) {
        // A range start past the end of the input is clamped to the input's length here, where
        // Brigadier's apply throws an index exception.
        return input.substring(0, Math.min(range.getStart(), input.length())) + text
                + (range.getEnd() < input.length() ? input.substring(range.getEnd()) : "");
    }

    /** The same replacement widened to {@code wider}, filled with the command's own text around it. */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) return this;
        String before = command.substring(wider.getStart(), range.getStart());
        String after = command.substring(range.getEnd(), wider.getEnd());
        return new Suggestion(wider, before + text + after, tooltip);
    }

    @Override
    public int compareTo(Suggestion other) {
        // Natural order ignores case here; in Brigadier compareTo is case-sensitive, and a
        // separate compareToIgnoreCase does the case-blind sort.
        return text.compareToIgnoreCase(other.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text)
                && Objects.equals(tooltip, s.tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        return "Suggestion{" + range.getStart() + "-" + range.getEnd() + " '" + text + "'}";
    }
}
