// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

public interface LightChunkGetter {
    LightChunk getChunkForLighting(int x, int z);

    default void onLightUpdate(LightLayer layer, SectionPos pos) {
    }
}
