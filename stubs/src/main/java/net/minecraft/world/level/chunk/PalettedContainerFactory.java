// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record PalettedContainerFactory(Strategy<BlockState> blockStatesStrategy, BlockState defaultBlockState,
        Strategy<Holder<Biome>> biomeStrategy, Holder<Biome> defaultBiome) {
    public static PalettedContainerFactory create(RegistryAccess registries) {
        Holder<Biome> plains;
        try {
            plains = registries.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
        } catch (RuntimeException e) {
            plains = Holder.direct(new Biome());
        }
        // Every biome gets id 0 here, whereas Minecraft numbers biomes by their registry id.
        return new PalettedContainerFactory(new Strategy<>(4, Block::getId), Blocks.AIR.defaultBlockState(),
                new Strategy<>(2, biome -> 0), plains);
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(defaultBlockState, blockStatesStrategy);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(defaultBiome, biomeStrategy);
    }
}
