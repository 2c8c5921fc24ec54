// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class BellBlock extends Block {
    public static final EnumProperty<BellAttachType> ATTACHMENT = BlockStateProperties.BELL_ATTACHMENT;

    public BellBlock(Property<?>... properties) {
        super(properties);
    }
}
