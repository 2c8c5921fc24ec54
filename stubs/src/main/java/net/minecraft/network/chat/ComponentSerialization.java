// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.error("Components are not encoded by this stand-in");
        }
    };

    private ComponentSerialization() {
    }
}
