// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.DyeColor;

/** One side of a sign: four lines, their filtered form, a color and glow. */
public class SignText {
    /** The four lines, the color and the glow. */
    public static final Codec<SignText> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, SignText input) {
            Map<T, T> map = new LinkedHashMap<>();
            // Encodes only the unfiltered lines, color and glow; the game's codec also carries the
            // filtered lines.
            DataResult<T> messages = ComponentSerialization.CODEC.listOf().encodeStart(ops, input.messages);
            if (!messages.isSuccess()) return messages;
            map.put(ops.createString("messages"), messages.getOrThrow(IllegalStateException::new));
            map.put(ops.createString("color"), ops.createString(input.color.getSerializedName()));
            map.put(ops.createString("has_glowing_text"), ops.createBoolean(input.hasGlowingText));
            return DataResult.success(ops.createMap(map));
        }
    };

    private final List<Component> messages;
    private final List<Component> filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()),
                List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()), DyeColor.BLACK, false);
    }

    public SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
        this.messages = List.copyOf(messages);
        this.filteredMessages = List.copyOf(filteredMessages);
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    public List<Component> getMessages(boolean filtered) {
        return filtered ? filteredMessages : messages;
    }

    public DyeColor getColor() {
        return color;
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }
}
