// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ComponentSerialization {
    /** Literal text with its style and siblings: a plain string when it has neither, else a map. */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            // Minecraft's codec also encodes translatable and object components and click events;
            // here those give an error result.
            if (!(input instanceof MutableComponent c) || c.getText() == null || c.getStyle().clickEvent() != null) {
                return DataResult.error("Only literal components without click events are encoded by this stand-in");
            }
            if (c.getStyle().equals(Style.EMPTY) && c.getSiblings().isEmpty()) {
                return DataResult.success(ops.createString(c.getText()));
            }
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("text"), ops.createString(c.getText()));
            Style style = c.getStyle();
            // Always #RRGGBB here, where Minecraft writes named colors by name.
            if (style.color() != null) map.put(ops.createString("color"), ops.createString(style.color().toString()));
            Boolean[] flags = {style.bold(), style.italic(), style.underlined(), style.strikethrough(), style.obfuscated()};
            String[] names = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] != null) map.put(ops.createString(names[i]), ops.createBoolean(flags[i]));
            }
            if (!c.getSiblings().isEmpty()) {
                DataResult<T> extra = listOf().encodeStart(ops, c.getSiblings());
                if (!extra.isSuccess()) return extra;
                map.put(ops.createString("extra"), extra.getOrThrow(IllegalStateException::new));
            }
            return DataResult.success(ops.createMap(map));
        }
    };

    private ComponentSerialization() {
    }
}
