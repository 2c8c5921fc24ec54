/*
 * Two hooks let the debug rig drive the mouse while the game window lacks focus. One reports the
 * mouse as grabbed, and the other reapplies the rig's virtual cursor each frame before movement is
 * processed.
 */
package dev.talrorix.mixin.debug;

import dev.talrorix.debug.RigControl;
import dev.talrorix.debug.RigInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Debug rig: while the rig drives an unfocused window, the mouse counts as grabbed in game and
 * the rig's virtual cursor stays applied over whatever the real cursor reported.
 */
@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {

    /**
     * When grabsMouse is false, vanilla's own answer stands. The hook can only force true.
     */
    @Inject(method = "isMouseGrabbed", at = @At("HEAD"), cancellable = true)
    private void talrorix$rigGrabs(CallbackInfoReturnable<Boolean> cir) {
        if (RigControl.grabsMouse()) cir.setReturnValue(true);
    }

    /** Runs once per frame, before the cursor movement is handed to the game or the screen. */
    @Inject(method = "handleAccumulatedMovement", at = @At("HEAD"))
    private void talrorix$rigCursor(CallbackInfo ci) {
        // Only when the window is unfocused. With focus, the real cursor drives the game as usual.
        if (RigControl.active() && !Minecraft.getInstance().isWindowActive()) RigInput.applyCursor();
    }
}
