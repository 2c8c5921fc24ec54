// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/**
 * This stub's constructor takes only the block, whereas Minecraft's also takes item properties.
 */
public class PlaceOnWaterBlockItem extends BlockItem {
    public PlaceOnWaterBlockItem(Block block) {
        super(block);
    }
}
