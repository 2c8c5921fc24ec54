// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

public class Hud {
    private static final Identifier MOB_EFFECT_SPRITE = Identifier.withDefaultNamespace("hud/mob_effect");
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private @Nullable Component overlayMessageString;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;
    private @Nullable Component title;
    private @Nullable Component subtitle;
    private int titleTime;
    private @Nullable Component nowPlaying;

    /**
     * Every effect gets the same sprite here, whereas Minecraft looks up a sprite for each effect.
     */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return MOB_EFFECT_SPRITE;
    }

    public void tick(boolean pause) {
        if (overlayMessageTime > 0) overlayMessageTime--;
        if (titleTime > 0 && --titleTime == 0) {
            title = null;
            subtitle = null;
        }
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
        this.animateOverlayMessageColor = animateColor;
    }

    public void setNowPlaying(Component song) {
        this.nowPlaying = song;
    }

    public void clearTitles() {
        title = null;
        subtitle = null;
        titleTime = 0;
    }

    /**
     * Empty in this stub; Minecraft resets the title fade-in, stay and fade-out times to their
     * defaults.
     */
    public void resetTitleTimes() {
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public void extractDeferredSubtitles() {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Player player = Minecraft.getInstance().player;
        extractCrosshair(graphics, deltaTracker);
        extractItemHotbar(graphics, deltaTracker);
        if (player != null) {
            extractHearts(graphics, player);
            extractArmor(graphics, player);
            extractFood(graphics, player);
            extractAirBubbles(graphics, player);
            extractVehicleHealth(graphics);
        }
        extractContextualInfoBar(graphics, deltaTracker);
        extractExperienceLevel(graphics, deltaTracker);
        extractSelectedItemName(graphics);
        extractEffects(graphics, deltaTracker);
        extractOverlayMessage(graphics, Minecraft.getInstance().font);
    }

    /**
     * These extract methods are empty, so only the overlay message reaches the graphics, unlike
     * Minecraft, which draws the full HUD.
     */
    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractItemHotbar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractHearts(GuiGraphicsExtractor graphics, Player player) {
    }

    private static void extractArmor(GuiGraphicsExtractor graphics, Player player) {
    }

    private void extractFood(GuiGraphicsExtractor graphics, Player player) {
    }

    private void extractAirBubbles(GuiGraphicsExtractor graphics, Player player) {
    }

    private void extractVehicleHealth(GuiGraphicsExtractor graphics) {
    }

    private void extractEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractSelectedItemName(GuiGraphicsExtractor graphics) {
    }

    private void extractContextualInfoBar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractExperienceLevel(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    private void extractOverlayMessage(GuiGraphicsExtractor graphics, Font font) {
        if (overlayMessageString != null && overlayMessageTime > 0) {
            graphics.textWithBackdrop(font, overlayMessageString, 0, 0, font.width(overlayMessageString), -1);
        }
    }
}
