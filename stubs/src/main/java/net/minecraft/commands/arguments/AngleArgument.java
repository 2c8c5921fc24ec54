// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;

/** Wire-only argument type: reads one word. */
public class AngleArgument implements ArgumentType<String> {

    public static AngleArgument angle() {
        return new AngleArgument();
    }

    /**
     * Never rejects input; the game requires an angle, optionally ~-relative.
     */
    @Override
    public String parse(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
