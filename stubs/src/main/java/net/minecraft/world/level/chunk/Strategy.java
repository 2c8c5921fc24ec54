// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import java.util.function.ToIntFunction;

/** How a paletted container numbers its values and how many cells it has per axis. */
public final class Strategy<T> {
    final int sizeBits;
    private final ToIntFunction<T> ids;

    public Strategy(int sizeBits, ToIntFunction<T> ids) {
        this.sizeBits = sizeBits;
        this.ids = ids;
    }

    int id(T value) {
        return ids.applyAsInt(value);
    }
}
