// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.network.FriendlyByteBuf;

/** A cube of values (16^3 block states or 4^3 biomes), kept as a plain array. */
public class PalettedContainer<T> {
    private final Strategy<T> strategy;
    private final Object[] values;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this.strategy = strategy;
        this.values = new Object[1 << 3 * strategy.sizeBits];
        Arrays.fill(values, value);
    }

    private int index(int x, int y, int z) {
        int b = strategy.sizeBits;
        return (y << b | z) << b | x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSetUnchecked(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        for (Object v : values) if (predicate.test((T) v)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean uniform() {
        for (Object v : values) if (v != values[0]) return false;
        return true;
    }

    /** Single value: 0 then the id; otherwise 1 then every id. */
    @SuppressWarnings("unchecked")
    public void write(FriendlyByteBuf buf) {
        if (uniform()) {
            buf.writeByte(0);
            buf.writeVarInt(strategy.id((T) values[0]));
        } else {
            buf.writeByte(1);
            for (Object v : values) buf.writeVarInt(strategy.id((T) v));
        }
    }

    @SuppressWarnings("unchecked")
    public int getSerializedSize() {
        if (uniform()) return 1 + varIntSize(strategy.id((T) values[0]));
        int size = 1;
        for (Object v : values) size += varIntSize(strategy.id((T) v));
        return size;
    }

    private static int varIntSize(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }
}
