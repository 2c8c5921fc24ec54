// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;

/** Wire-only argument type: reads one word. */
public class BlockPosArgument implements ArgumentType<String> {

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /**
     * Stops at the first space, so "1 2 3" yields only "1"; the game reads three coordinates.
     */
    @Override
    public String parse(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
