package dev.talrorix.mixin.inventory;

import dev.talrorix.translate.inventory.CreativeCatalogClient;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Repopulates each creative tab from the Bedrock catalog
 *  (see {@link CreativeCatalogClient}), instead of the locally
 *  generated Java registry. Injects at {@code buildContents}'s TAIL,
 *  where the two display fields are freshly populated; if the catalog
 *  has nothing for this tab the injector returns without touching them,
 *  so the local contents stay. The private fields are @Shadow'ed and
 *  replaced wholesale. */
@Mixin(CreativeModeTab.class)
public abstract class CreativeModeTabMixin {

    /**
     * These shadow private CreativeModeTab fields. The names must match the target fields exactly,
     * or the mixin fails to apply.
     */
    @Shadow private Collection<ItemStack> displayItems;
    @Shadow private Set<ItemStack> displayItemsSearchTab;

    @Inject(method = "buildContents", at = @At("TAIL"))
    private void talrorix$bedrockContents(CreativeModeTab.ItemDisplayParameters parameters, CallbackInfo ci) {
        List<ItemStack> items = CreativeCatalogClient.itemsFor((CreativeModeTab) (Object) this);
        // Null means the catalog has no entry for this tab. The contents buildContents just
        // produced then stay as they are.
        if (items == null) return;
        // This set treats stacks with equal item type and components as duplicates and keeps
        // insertion order. Repeated catalog entries collapse to the first one.
        Set<ItemStack> set = ItemStackLinkedSet.createTypeAndComponentsSet();
        // Copies keep the tab from holding the catalog's own stack instances.
        for (ItemStack stack : items) set.add(stack.copy());
        displayItems = set;
        // This is a second set instance, so the tab and search fields never share one mutable set.
        Set<ItemStack> search = ItemStackLinkedSet.createTypeAndComponentsSet();
        search.addAll(set);
        displayItemsSearchTab = search;
    }

    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true)
    private void talrorix$bedrockName(CallbackInfoReturnable<Component> cir) {
        String key = CreativeCatalogClient.bedrockTabKey((CreativeModeTab) (Object) this);
        // A null key leaves the vanilla display name in place.
        if (key == null) return;
        String english = switch (key) {
            case "construction" -> "Construction";
            case "nature" -> "Nature";
            case "equipment" -> "Equipment";
            // Any key other than the three listed gets "Items" as its English fallback. The
            // translation key still uses the raw key.
            default -> "Items";
        };
        cir.setReturnValue(Component.translatableWithFallback(
                "talrorix.inventory.creative." + key, english));
    }
}
