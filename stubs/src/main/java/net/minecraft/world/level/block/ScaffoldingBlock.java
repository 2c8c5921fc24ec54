// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class ScaffoldingBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.STABILITY_DISTANCE;
    public static final BooleanProperty BOTTOM = BlockStateProperties.BOTTOM;

    public ScaffoldingBlock(Property<?>... properties) {
        super(properties);
    }
}
