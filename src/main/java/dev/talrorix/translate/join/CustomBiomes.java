package dev.talrorix.translate.join;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.biome.OverworldBiomes;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.world.attribute.AmbientParticle;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.cloudburstmc.protocol.bedrock.data.biome.BiomeDefinitionData;

/**
 * Turns Bedrock custom biome definitions into Java network biome elements.
 */
public final class CustomBiomes {

    /** {@code #44AFF5}, Bedrock default water tint. */
    static final int BEDROCK_WATER_COLOR = 0x44AFF5;
    /** {@code #C0D8FF}, fog tint for custom biomes. */
    static final int FOG_COLOR = 0xC0D8FF;

    private CustomBiomes() {}

    public record Entry(String bedrockName, int bedrockId, ResourceKey<Biome> key, Tag data) {}

    /**
     * A biome key for a Bedrock name that is not already in {@code taken}: invalid names are
     * sanitized into the {@code talrorix} namespace, and clashes get a numeric suffix.
     */
    static ResourceKey<Biome> key(final String bedrockName, final Set<Identifier> taken) {
        final String lower = bedrockName.toLowerCase(Locale.ROOT);
        Identifier id = Identifier.tryParse(lower);
        if (id == null) {
            // Every other character becomes an underscore, the colon included, e.g. "My Biome!"
            // becomes "talrorix:my_biome_".
            id = Identifier.fromNamespaceAndPath("talrorix", lower.replaceAll("[^a-z0-9/._-]", "_"));
        }
        if (taken.contains(id)) {
            // On a clash, the old namespace becomes a path prefix, e.g. "minecraft:plains" becomes
            // "talrorix:minecraft/plains".
            id = Identifier.fromNamespaceAndPath("talrorix", id.getNamespace() + "/" + id.getPath());
        }
        int suffix = 2;
        // The suffix is rebuilt from the base each time, so the keys run _2, _3 and so on, never
        // _2_3. The result is not added to taken.
        for (Identifier base = id; taken.contains(id); ) {
            id = base.withPath(base.getPath() + "_" + suffix++);
        }
        return ResourceKey.create(Registries.BIOME, id);
    }

    /** Serialize one definition as a clientbound biome element. */
    static Tag encode(final RegistryOps<Tag> ops, final BiomeDefinitionData definition) {
        final float temperature = definition.getTemperature();
        final BiomeSpecialEffects.Builder effects = new BiomeSpecialEffects.Builder().waterColor(BEDROCK_WATER_COLOR);
        final List<String> tags = definition.getTags();
        if (tags != null) {
            for (final String tag : tags) {
                // Tags are applied in list order, so a later tag overwrites colours set by an
                // earlier one. Unknown tags change nothing.
                switch (tag) {
                    case "mangrove_swamp" -> effects.foliageColorOverride(0x8DB127).grassColorModifier(BiomeSpecialEffects.GrassColorModifier.SWAMP);
                    case "swamp" -> effects.foliageColorOverride(0x6A7039).grassColorModifier(BiomeSpecialEffects.GrassColorModifier.SWAMP);
                    case "roofed" -> effects.grassColorModifier(BiomeSpecialEffects.GrassColorModifier.DARK_FOREST);
                    case "mesa" -> effects.foliageColorOverride(0x9E814D).grassColorOverride(0x90814D);
                    default -> {}
                }
            }
        }
        final Biome.BiomeBuilder builder = new Biome.BiomeBuilder()
                .hasPrecipitation(definition.isRain())
                .temperature(temperature)
                .downfall(definition.getDownfall())
                .setAttribute(EnvironmentAttributes.SKY_COLOR, ARGB.vector3fFromRGB24(OverworldBiomes.calculateSkyColor(temperature)))
                .setAttribute(EnvironmentAttributes.FOG_COLOR, ARGB.vector3fFromRGB24(FOG_COLOR))
                .setAttribute(EnvironmentAttributes.WATER_FOG_COLOR, ARGB.vector3fFromRGB24(BEDROCK_WATER_COLOR))
                .specialEffects(effects.build())
                .mobSpawnSettings(MobSpawnSettings.EMPTY)
                .generationSettings(BiomeGenerationSettings.EMPTY);
        final List<AmbientParticle> particles = particles(definition);
        if (!particles.isEmpty()) {
            builder.setAttribute(EnvironmentAttributes.AMBIENT_PARTICLES, particles);
        }
        // If the codec rejects the biome, this throws IllegalStateException with the codec's
        // message.
        return Biome.NETWORK_CODEC.encodeStart(ops, builder.build())
                .getOrThrow(message -> new IllegalStateException("custom biome: " + message));
    }

    /**
     * At most one ambient particle: the first of blue spore, white ash, red spore and ash
     * with a positive density, scaled down by ten and capped at 1.
     */
    private static List<AmbientParticle> particles(final BiomeDefinitionData definition) {
        final List<AmbientParticle> out = new ArrayList<>(1);
        // The order of these calls sets priority: the first positive density wins and the rest are
        // not read.
        add(out, ParticleTypes.WARPED_SPORE, definition.getBlueSporeDensity());
        if (out.isEmpty()) add(out, ParticleTypes.WHITE_ASH, definition.getWhiteAshDensity());
        if (out.isEmpty()) add(out, ParticleTypes.CRIMSON_SPORE, definition.getRedSporeDensity());
        if (out.isEmpty()) add(out, ParticleTypes.ASH, definition.getAshDensity());
        return out;
    }

    private static void add(final List<AmbientParticle> out, final ParticleOptions particle, final float density) {
        if (density > 0f) {
            // A density of 4 gives 0.4 and 15 is capped at 1. Zero or a negative density adds
            // nothing.
            out.add(new AmbientParticle(particle, Math.min(1f, density / 10f)));
        }
    }

}
