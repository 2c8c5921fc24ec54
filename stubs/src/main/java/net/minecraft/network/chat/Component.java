// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

/** A text: literal text, a translation key (with fallback and args) or an object, plus style and siblings. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    FormattedCharSequence getVisualOrderText();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0], null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args, null);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args, null);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent object(Object contents, Component fallback) {
        return new MutableComponent(null, null, null, new Object[0], contents).append(fallback);
    }
}
