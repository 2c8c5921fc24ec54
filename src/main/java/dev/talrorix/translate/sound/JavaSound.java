package dev.talrorix.translate.sound;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * A Java sound, named, and resolved to a {@code Holder<SoundEvent>} on first use.
 */
public final class JavaSound {
    private final Identifier id;
    private final SoundSource source;
    /**
     * This is a lazy cache. Two threads may both resolve it; each stores an equivalent holder and
     * the last write stays.
     */
    private volatile Holder<SoundEvent> holder;

    public JavaSound(Identifier id, SoundSource source) {
        this.id = Objects.requireNonNull(id);
        this.source = Objects.requireNonNull(source);
    }

    public Identifier id() {
        return id;
    }

    public SoundSource source() {
        return source;
    }

    /** True when the built-in sound registry contains this id. */
    public boolean registered() {
        return BuiltInRegistries.SOUND_EVENT.containsKey(id);
    }

    /**
     * The registered event, falling back to a direct holder when the id is absent.
     */
    public Holder<SoundEvent> holder() {
        Holder<SoundEvent> h = holder;
        if (h == null) {
            h = holderOf(id);
            holder = h;
        }
        return h;
    }

    public JavaSound withSource(SoundSource other) {
        // The same instance is returned when the source is unchanged, which keeps its cached
        // holder. A new instance resolves its holder again.
        return other == source ? this : new JavaSound(id, other);
    }

    static Holder<SoundEvent> holderOf(Identifier id) {
        Holder<SoundEvent> registered = BuiltInRegistries.SOUND_EVENT.get(id).orElse(null);
        // An id missing from the registry still yields a holder, built as a variable-range event
        // from the id itself.
        return registered != null ? registered : Holder.direct(SoundEvent.createVariableRangeEvent(id));
    }

    @Override
    public String toString() {
        // The output looks like "minecraft:entity.pig.hurt/neutral".
        return id + "/" + source.getName();
    }
}
