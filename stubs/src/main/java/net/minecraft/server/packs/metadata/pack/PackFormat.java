// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs.metadata.pack;

public record PackFormat(int major, int minor) implements Comparable<PackFormat> {
    @Override
    public int compareTo(PackFormat other) {
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }
}
