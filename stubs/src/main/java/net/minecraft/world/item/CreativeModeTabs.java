// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;

/** The creative category tabs the mod names, each registered in BuiltInRegistries.CREATIVE_MODE_TAB. */
public class CreativeModeTabs {
    private static CreativeModeTab.ItemDisplayParameters CACHED_PARAMETERS;

    static {
        for (String name : new String[] {"building_blocks", "natural_blocks", "tools_and_utilities", "ingredients"}) {
            Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name),
                    new CreativeModeTab(Component.translatable("itemGroup." + name), CreativeModeTab.Type.CATEGORY));
        }
    }

    /** Builds every tab's contents again unless they were built for these parameters; true when it did. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions,
            HolderLookup.Provider registries) {
        // Only hasPermissions is compared here; Minecraft also rebuilds when the enabled features
        // or registries change.
        if (CACHED_PARAMETERS != null && CACHED_PARAMETERS.hasPermissions() == hasPermissions) return false;
        CACHED_PARAMETERS = new CreativeModeTab.ItemDisplayParameters(hasPermissions);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents(CACHED_PARAMETERS);
        return true;
    }
}
