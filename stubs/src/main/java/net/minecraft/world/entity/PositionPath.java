// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public record PositionPath(List<PositionStep> steps) {
    public static PositionPath of(Vec3 position) {
        return new PositionPath(List.of(new PositionStep(position, 0)));
    }

    public static PositionPath stepped(List<PositionStep> steps) {
        return new PositionPath(List.copyOf(steps));
    }
}
