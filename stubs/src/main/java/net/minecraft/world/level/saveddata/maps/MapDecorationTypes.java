// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> TARGET_POINT = BuiltInRegistries.MAP_DECORATION_TYPE.register(
            Identifier.withDefaultNamespace("target_point"), new MapDecorationType("target_point", true, -1, false, false));

    private MapDecorationTypes() {
    }
}
