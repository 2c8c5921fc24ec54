// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class BambooStalkBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_1;

    public BambooStalkBlock(Property<?>... properties) {
        super(properties);
    }
}
