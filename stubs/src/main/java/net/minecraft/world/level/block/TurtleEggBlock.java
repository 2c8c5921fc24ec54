// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.*;

public class TurtleEggBlock extends Block {
    public TurtleEggBlock(Property<?>... properties) {
        super(properties);
    }
}
