// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class BlockTags {
    public static final TagKey<Block> BLOCKS_MOTION_IN_HEIGHTMAP =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("blocks_motion_in_heightmap"));

    private BlockTags() {
    }
}
