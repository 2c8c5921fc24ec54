// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class SeaPickleBlock extends Block {
    public SeaPickleBlock(Property<?>... properties) {
        super(properties);
    }
}
