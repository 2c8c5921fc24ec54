/*
 * Exposes the boss-bar overlay's map of boss events, keyed by UUID, to debug-rig code.
 */
package dev.talrorix.mixin.debug;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {
    /**
     * This is reached through HudAccessor's boss-overlay accessor.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> talrorix$rigEvents();
}
