// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    @FunctionalInterface
    interface FormattedCharSink {
        boolean accept(int position, Style style, int codePoint);
    }
}
