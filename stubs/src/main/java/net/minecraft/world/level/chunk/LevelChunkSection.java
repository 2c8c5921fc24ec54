// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreads) {
        // checkThreads is ignored and no lock is taken here, whereas Minecraft takes the
        // container's lock when it is true and also updates the section's block counts.
        return states.getAndSetUnchecked(x, y, z, state);
    }

    public boolean hasOnlyAir() {
        return !states.maybeHas(state -> !state.isAir());
    }

    private int nonEmptyBlockCount() {
        int n = 0;
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (!states.get(x, y, z).isAir()) n++;
        return n;
    }

    /** The block count as a short, then the block states, then the biomes. */
    public void write(FriendlyByteBuf buf) {
        int count = nonEmptyBlockCount();
        buf.writeByte(count >> 8);
        buf.writeByte(count);
        states.write(buf);
        biomes.write(buf);
    }

    public int getSerializedSize() {
        return 2 + states.getSerializedSize() + biomes.getSerializedSize();
    }
}
