// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.attribute.EnvironmentAttribute;

/** A biome: the values its builder was given. */
public final class Biome {
    public static final Codec<Biome> NETWORK_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Biome input) {
            // Encoding always succeeds with a null value here; the game's codec writes the biome's
            // climate and effects.
            return DataResult.success(null);
        }
    };

    final boolean hasPrecipitation;
    final float temperature;
    final float downfall;
    final Map<EnvironmentAttribute<?>, Object> attributes;
    final BiomeSpecialEffects specialEffects;

    public Biome() {
        this(false, 0.8F, 0.4F, Map.of(), null);
    }

    private Biome(boolean hasPrecipitation, float temperature, float downfall,
            Map<EnvironmentAttribute<?>, Object> attributes, BiomeSpecialEffects specialEffects) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.attributes = attributes;
        this.specialEffects = specialEffects;
    }

    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private float temperature;
        private float downfall;
        private final Map<EnvironmentAttribute<?>, Object> attributes = new LinkedHashMap<>();
        private BiomeSpecialEffects specialEffects;

        public BiomeBuilder hasPrecipitation(boolean value) {
            this.hasPrecipitation = value;
            return this;
        }

        public BiomeBuilder temperature(float value) {
            this.temperature = value;
            return this;
        }

        public BiomeBuilder downfall(float value) {
            this.downfall = value;
            return this;
        }

        public <V> BiomeBuilder setAttribute(EnvironmentAttribute<V> attribute, V value) {
            attributes.put(attribute, value);
            return this;
        }

        public BiomeBuilder specialEffects(BiomeSpecialEffects effects) {
            this.specialEffects = effects;
            return this;
        }

        public BiomeBuilder mobSpawnSettings(MobSpawnSettings settings) {
            return this;
        }

        public BiomeBuilder generationSettings(BiomeGenerationSettings settings) {
            return this;
        }

        public Biome build() {
            // Spawn and generation settings are dropped and nothing is checked here; the game's
            // build throws when a required part was never set.
            return new Biome(hasPrecipitation, temperature, downfall, Map.copyOf(attributes), specialEffects);
        }
    }
}
