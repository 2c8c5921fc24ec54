// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionStep(Vec3 position, int ticks) {
}
