package dev.talrorix.mixin.ui;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.ui.debug.TalrorixDebugEntry;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Enables the Talrorix debug entry while the debug overlay is visible and the config asks for it,
 * as long as the entry is registered and has no saved status of its own.
 */
@Mixin(DebugScreenEntryList.class)
public abstract class DebugScreenEntryListMixin {
    @Shadow @Final private Map<Identifier, DebugScreenEntryStatus> allStatuses;
    @Shadow @Final private List<Identifier> currentlyEnabled;
    @Shadow private boolean isOverlayVisible;

    /**
     * Runs at the end of every rebuild, so the entry is added back after the list has been
     * recomputed.
     */
    @Inject(method = "rebuildCurrentList", at = @At("TAIL"))
    private void talrorix$addTalrorixEntry(CallbackInfo ci) {
        Identifier id = TalrorixDebugEntry.ID;
        // A saved status means the user has set this entry's status, and that choice wins over the
        // config. An entry that is not registered is never added.
        if (allStatuses.containsKey(id) || !TalrorixDebugEntry.registered()) return;

        // Only while the overlay is shown. With the overlay hidden, the list stays as rebuilt.
        if (isOverlayVisible && TalrorixConfig.get().debugOverlay && !currentlyEnabled.contains(id)) {
            // Added only once, however often the list is rebuilt.
            currentlyEnabled.add(id);
            // Keep the enabled list in natural order.
            currentlyEnabled.sort(Comparator.naturalOrder());
        }
    }
}
