// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(long packed) {
        return new SectionPos(x(packed), y(packed), z(packed));
    }

    public static long asLong(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (y & 0xFFFFFL) | (z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static short sectionRelativePos(BlockPos pos) {
        return (short) ((pos.getX() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getY() & 15);
    }

    public static int sectionRelativeX(short packed) {
        return packed >>> 8 & 15;
    }

    public static int sectionRelativeY(short packed) {
        return packed & 15;
    }

    public static int sectionRelativeZ(short packed) {
        return packed >>> 4 & 15;
    }

    public BlockPos relativeToBlockPos(short packed) {
        return new BlockPos((x << 4) + sectionRelativeX(packed), (y << 4) + sectionRelativeY(packed),
                (z << 4) + sectionRelativeZ(packed));
    }

    public static long getZeroNode(int x, int z) {
        return asLong(x, 0, z);
    }
}
