// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.core;

public record Rotations(float x, float y, float z) {
}
