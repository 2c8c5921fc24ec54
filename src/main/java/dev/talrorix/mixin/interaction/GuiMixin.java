/*
 * Runs at the head of every screen change, while the outgoing screen is still installed, and
 * reports the close of a command block, structure block or jigsaw editor to the client interaction
 * layer by its editor kind.
 */
package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.InteractionPayloads;
import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractCommandBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports editor closes (command block, structure block, jigsaw) when the open screen is replaced,
 * so all three are caught in one place with a single {@code instanceof} dispatch.
 */
@Mixin(Gui.class)
public abstract class GuiMixin {
    @Shadow
    public abstract Screen screen();

    @Inject(method = "setScreen", at = @At("HEAD"))
    private void talrorix$editorClosed(Screen next, CallbackInfo ci) {
        // Read before the switch happens, so this is the screen being replaced.
        Screen current = screen();
        // Nothing open, the same screen set again, or an inactive layer means no close to report.
        if (current == null || current == next || !ClientInteraction.active()) return;
        // Any subclass matches; screens of other types fall through without a report.
        if (current instanceof AbstractCommandBlockEditScreen) {
            ClientInteraction.editorClosed(InteractionPayloads.EditorKind.COMMAND_BLOCK);
        } else if (current instanceof StructureBlockEditScreen) {
            ClientInteraction.editorClosed(InteractionPayloads.EditorKind.STRUCTURE_BLOCK);
        } else if (current instanceof JigsawBlockEditScreen) {
            ClientInteraction.editorClosed(InteractionPayloads.EditorKind.JIGSAW_BLOCK);
        }
    }
}
