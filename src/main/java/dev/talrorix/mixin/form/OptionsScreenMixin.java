/*
 * Adds the server settings page to the options screen with two hooks. Constructing the screen
 * tells ClientForms that options opened, and each init adds a ServerSettingsButton as a new grid
 * row just before the grid is placed into the screen's layout.
 */
package dev.talrorix.mixin.form;

import com.llamalad7.mixinextras.sugar.Local;

import dev.talrorix.translate.form.screen.ClientForms;
import dev.talrorix.translate.form.screen.ServerSettingsButton;

import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The server settings page on the game's options screen: opening the screen asks the server for
 * a fresh page, and a full-width button below the option buttons opens it (hidden while there is
 * none).
 */
@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin {

    /** Once per opened screen, not on every re-layout. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void talrorix$requestSettings(CallbackInfo ci) {
        ClientForms.optionsOpened();
    }

    /** Added as the grid's last row, spanning both columns, before the grid joins the layout. */
    @Inject(method = "init", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/layouts/HeaderAndFooterLayout;addToContents(Lnet/minecraft/client/gui/layouts/LayoutElement;)Lnet/minecraft/client/gui/layouts/LayoutElement;"))
    private void talrorix$settingsButton(CallbackInfo ci, @Local GridLayout.RowHelper rows) {
        // The options screen itself is passed to the button. The 2 makes the row span both columns
        // of the options grid.
        rows.addChild(new ServerSettingsButton((Screen) (Object) this, 310), 2);
    }
}
