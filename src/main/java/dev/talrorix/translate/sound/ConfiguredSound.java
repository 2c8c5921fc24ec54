package dev.talrorix.translate.sound;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * A configured sound with volume and pitch ranges.
 */
public record ConfiguredSound(String sound, float minVolume, float maxVolume, float minPitch, float maxPitch) {
    /** A single effect at a fixed volume and pitch. */
    public static ConfiguredSound of(String sound, float volume, float pitch) {
        return new ConfiguredSound(sound.toLowerCase(Locale.ROOT), volume, volume, pitch, pitch);
    }

    /** Reads a config block — `volume` and `pitch` may each be a number or a `[min,max]` pair. */
    static ConfiguredSound fromJson(JsonObject json) {
        // The name is lower-cased with Locale.ROOT so the result does not depend on the host
        // locale. A block without "sound" fails here.
        String sound = json.get("sound").getAsString().toLowerCase(Locale.ROOT);
        float[] volume = range(json.get("volume"));
        float[] pitch = range(json.get("pitch"));
        return new ConfiguredSound(sound, volume[0], volume[1], pitch[0], pitch[1]);
    }

    /**
     * Missing or JSON null gives 1.0 at both ends. A one-entry array repeats its value, and
     * entries past the second are ignored. An empty array throws, because get(0) has nothing to
     * read.
     */
    private static float[] range(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new float[]{1.0f, 1.0f};
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            float min = array.get(0).getAsFloat();
            float max = array.size() > 1 ? array.get(1).getAsFloat() : min;
            return new float[]{min, max};
        }
        float value = element.getAsFloat();
        return new float[]{value, value};
    }

    /** Shifts both ends of the pitch range by {@code offset}. */
    public ConfiguredSound withPitchOffset(float offset) {
        return new ConfiguredSound(sound, minVolume, maxVolume, minPitch + offset, maxPitch + offset);
    }

    public float volume(RandomSource random) {
        return pick(random, minVolume, maxVolume);
    }

    public float pitch(RandomSource random) {
        return pick(random, minPitch, maxPitch);
    }

    private static float pick(RandomSource random, float min, float max) {
        // An equal or reversed range returns min and draws no random number. For example, min 0.8,
        // max 1.2 and nextFloat 0.5 give 1.0.
        return max <= min ? min : min + random.nextFloat() * (max - min);
    }
}
