// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static final Language INSTANCE = new Language() {
    };

    public static Language getInstance() {
        return INSTANCE;
    }

    /**
     * Drops styles and does no bidirectional reordering, both of which Minecraft's client language
     * keeps.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String s = text.getString();
        return sink -> {
            for (int i = 0; i < s.length(); i++) {
                if (!sink.accept(i, Style.EMPTY, s.charAt(i))) return false;
            }
            return true;
        };
    }
}
