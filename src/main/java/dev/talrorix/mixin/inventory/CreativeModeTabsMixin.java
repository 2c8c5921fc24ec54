/*
 * Forces a full creative tab rebuild whenever CreativeCatalogClient reports the Bedrock catalog
 * changed, by clearing the vanilla tab cache at the start of the rebuild check.
 */
package dev.talrorix.mixin.inventory;

import dev.talrorix.translate.inventory.CreativeCatalogClient;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Rebuilds the creative tabs once each time a Bedrock catalog arrives or goes away
 *  (see {@link CreativeCatalogClient#needsRebuild()}). Dropping the cached parameters
 *  makes {@code tryRebuildTabContents} rebuild every tab and report it, so the open
 *  creative screen refreshes as for any other change. */
@Mixin(CreativeModeTabs.class)
public abstract class CreativeModeTabsMixin {

    /**
     * Shadows vanilla's static cache of the display parameters the tabs were last built with.
     */
    @Shadow private static CreativeModeTab.ItemDisplayParameters CACHED_PARAMETERS;

    @Inject(method = "tryRebuildTabContents", at = @At("HEAD"))
    private static void talrorix$catalogChanged(CallbackInfoReturnable<Boolean> cir) {
        // Cleared at HEAD, so the same call that checks the cache sees it empty and rebuilds.
        if (CreativeCatalogClient.needsRebuild()) CACHED_PARAMETERS = null;
    }
}
