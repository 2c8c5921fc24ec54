/*
 * Ties the Bedrock session's HUD state into the Java HUD. One hook draws ClientHud's overlays
 * after everything else. Each remaining hook cancels one vanilla HUD part at its start whenever
 * ClientHud reports the matching Bedrock element hidden, and they all share a single static check.
 * When nothing is hidden every part draws as in vanilla.
 */
package dev.talrorix.mixin.hud;

import dev.talrorix.translate.hud.client.ClientHud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.cloudburstmc.protocol.bedrock.data.HudElement;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The session HUD: {@link ClientHud}'s overlays are drawn with the HUD, and each Java HUD part
 * that a Bedrock server hid is skipped. Paper doll, tool tips and touch controls have no Java
 * counterpart.
 */
@Mixin(Hud.class)
abstract class HudElementsMixin {

    /** Drawn last, over the HUD; the overlays themselves decide what shows while the HUD is hidden. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void talrorix$overlays(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // hideGui is passed through so each overlay can choose to stay visible even with the HUD
        // hidden.
        ClientHud.extractOverlays(graphics, Minecraft.getInstance().options.hideGui);
    }

    /**
     * Each of these hooks cancels at HEAD, so the vanilla part draws nothing while its element is
     * hidden.
     */
    @Inject(method = "extractCrosshair", at = @At("HEAD"), cancellable = true)
    private void talrorix$crosshair(CallbackInfo ci) {
        talrorix$hide(HudElement.CROSSHAIR, ci);
    }

    @Inject(method = "extractItemHotbar", at = @At("HEAD"), cancellable = true)
    private void talrorix$hotbar(CallbackInfo ci) {
        talrorix$hide(HudElement.HOTBAR, ci);
    }

    @Inject(method = "extractHearts", at = @At("HEAD"), cancellable = true)
    private void talrorix$health(CallbackInfo ci) {
        talrorix$hide(HudElement.HEALTH, ci);
    }

    /**
     * The target method is static, so this handler must be too. It is also why the shared helper
     * below is static.
     */
    @Inject(method = "extractArmor", at = @At("HEAD"), cancellable = true)
    private static void talrorix$armor(CallbackInfo ci) {
        talrorix$hide(HudElement.ARMOR, ci);
    }

    @Inject(method = "extractFood", at = @At("HEAD"), cancellable = true)
    private void talrorix$hunger(CallbackInfo ci) {
        talrorix$hide(HudElement.HUNGER, ci);
    }

    @Inject(method = "extractAirBubbles", at = @At("HEAD"), cancellable = true)
    private void talrorix$air(CallbackInfo ci) {
        talrorix$hide(HudElement.AIR_BUBBLES, ci);
    }

    @Inject(method = "extractVehicleHealth", at = @At("HEAD"), cancellable = true)
    private void talrorix$mountHealth(CallbackInfo ci) {
        // Java's mount health bar stands in for Bedrock's horse health element.
        talrorix$hide(HudElement.HORSE_HEALTH, ci);
    }

    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void talrorix$effects(CallbackInfo ci) {
        talrorix$hide(HudElement.STATUS_EFFECTS, ci);
    }

    @Inject(method = "extractSelectedItemName", at = @At("HEAD"), cancellable = true)
    private void talrorix$itemName(CallbackInfo ci) {
        talrorix$hide(HudElement.ITEM_TEXT_POPUP, ci);
    }

    /** Bedrock's progress bar is the experience bar together with its level number. */
    @Inject(method = {"extractContextualInfoBar", "extractExperienceLevel"}, at = @At("HEAD"), cancellable = true)
    private void talrorix$progressBar(CallbackInfo ci) {
        talrorix$hide(HudElement.PROGRESS_BAR, ci);
    }

    /**
     * A single check for every part: cancel when ClientHud reports the element hidden, otherwise
     * let vanilla draw.
     */
    @Unique
    private static void talrorix$hide(HudElement element, CallbackInfo ci) {
        if (ClientHud.hidden(element)) ci.cancel();
    }
}
