// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Water or lava, source or flowing; the two of a kind share a family name. */
public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;

    final String family;
    private final boolean source;
    FlowingFluid flowing;
    FlowingFluid sourceFluid;

    FlowingFluid(String family, boolean source) {
        super(source ? new Property<?>[]{FALLING} : new Property<?>[]{FALLING, LEVEL});
        this.family = family;
        this.source = source;
    }

    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    public int getAmount(FluidState state) {
        return source ? 8 : state.getValue(LEVEL);
    }

    /** The fluid state for a liquid block level: 0 source, 1-7 flowing, 8+ falling. */
    public FluidState state(int blockLevel) {
        if (blockLevel == 0) return sourceFluid.defaultFluidState();
        if (blockLevel >= 8) return flowing.defaultFluidState().setValue(LEVEL, 8).setValue(FALLING, true);
        return flowing.defaultFluidState().setValue(LEVEL, 8 - blockLevel);
    }
}
