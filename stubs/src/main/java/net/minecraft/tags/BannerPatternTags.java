// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class BannerPatternTags {
    public static final TagKey<BannerPattern> NO_ITEM_REQUIRED =
            TagKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace("no_item_required"));

    private BannerPatternTags() {
    }
}
