// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** Reads a block id (properties and NBT are ignored) and gives its default state. */
    public static BlockResult parseForBlock(Registry<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        // allowNbt is ignored, and an unknown id raises the generic unknown-argument error, where
        // the game gives its own invalid-block error.
        int end = input.length();
        for (char stop : new char[] {'[', '{'}) {
            int at = input.indexOf(stop);
            if (at >= 0 && at < end) end = at;
        }
        Identifier id = Identifier.tryParse(input.substring(0, end).trim());
        Block block = id == null ? null : blocks.getValue(id);
        if (block == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
        }
        return new BlockResult(block.defaultBlockState());
    }

    public record BlockResult(BlockState blockState) {
    }
}
