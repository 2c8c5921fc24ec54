// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    /** Wire form used here: the sound's id. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<SoundEvent>> STREAM_CODEC = StreamCodec.of(
            (buf, sound) -> buf.writeUtf(sound.value().location().toString()),
            buf -> {
                // This stub reads back only an id string, so fixedRange never survives; Minecraft
                // sends a registry id or a full direct event.
                Identifier id = Identifier.parse(buf.readUtf());
                SoundEvent registered = BuiltInRegistries.SOUND_EVENT.getValue(id);
                return registered != null ? BuiltInRegistries.SOUND_EVENT.wrapAsHolder(registered)
                        : Holder.direct(createVariableRangeEvent(id));
            });

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }
}
