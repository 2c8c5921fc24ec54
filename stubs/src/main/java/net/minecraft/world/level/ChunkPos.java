// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level;

/** A chunk column position; packs into a long with x in the low and z in the high 32 bits. */
public record ChunkPos(int x, int z) {
    public static long pack(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public long pack() {
        return pack(x, z);
    }
}
