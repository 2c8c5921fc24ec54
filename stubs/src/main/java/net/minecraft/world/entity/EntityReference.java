// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.entity;

import java.util.UUID;

public record EntityReference<T>(UUID uuid) {
    public static <T> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }
}
