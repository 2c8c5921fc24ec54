// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {
    }

    public static int convertToSegment(float degrees) {
        return Math.round(degrees / 22.5F) & 15;
    }
}
