// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;

/** Wire-only argument type: reads one word. */
public class ScoreHolderArgument implements ArgumentType<String> {
    private final boolean multiple;

    private ScoreHolderArgument(boolean multiple) {
        this.multiple = multiple;
    }

    public static ScoreHolderArgument scoreHolder() {
        return new ScoreHolderArgument(false);
    }

    public static ScoreHolderArgument scoreHolders() {
        return new ScoreHolderArgument(true);
    }

    public boolean multiple() {
        return multiple;
    }

    /**
     * Ignores multiple; the game parses a name or selector, refusing multiple targets when it is
     * false.
     */
    @Override
    public String parse(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
