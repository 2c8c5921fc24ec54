/*
 * Exposes the HUD's title, subtitle and action-bar text with their timers, plus its boss-bar
 * overlay, so debug-rig code can read what the HUD is set to show.
 */
package dev.talrorix.mixin.debug;

import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Hud.class)
public interface HudAccessor {
    @Accessor("title")
    Component talrorix$rigTitle();

    @Accessor("subtitle")
    Component talrorix$rigSubtitle();

    @Accessor("titleTime")
    int talrorix$rigTitleTime();

    /**
     * Reads the field named overlayMessageString, which holds a Component.
     */
    @Accessor("overlayMessageString")
    Component talrorix$rigActionBar();

    @Accessor("overlayMessageTime")
    int talrorix$rigActionBarTime();

    /**
     * Chaining through BossHealthOverlayAccessor reaches the boss events.
     */
    @Accessor("bossOverlay")
    BossHealthOverlay talrorix$rigBossOverlay();
}
