// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class FallingParticlesLeavesBlock extends LeavesBlock {
    public FallingParticlesLeavesBlock(Property<?>... properties) {
        super(properties);
    }

    /**
     * Spawns nothing here; the game drops falling leaf particles at random.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }
}
