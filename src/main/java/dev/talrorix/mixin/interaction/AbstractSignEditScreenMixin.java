/*
 * As a sign edit screen is removed, builds a SignContext for both sides of the sign and passes it
 * to ClientInteraction.beforeSignUpdate. The side being edited comes from the editor's message
 * array and the other side from the sign entity's stored text. The context therefore describes the
 * sign as edited. Colours, glow, hanging type, position and wax state come from the sign entity.
 */
package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.InteractionPayloads;
import dev.talrorix.translate.interaction.client.ClientInteraction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Describes the completed sign edit to {@link ClientInteraction} when the screen closes:
 * the edited side from the editor, the other side as it currently reads.
 */
@Mixin(AbstractSignEditScreen.class)
public abstract class AbstractSignEditScreenMixin {

    /**
     * Shadowed editor state: the sign entity, the side being edited, and the editor's line
     * strings.
     */
    @Shadow @Final protected SignBlockEntity sign;
    @Shadow @Final private SignTextSlot slot;
    @Shadow @Final private String[] messages;

    /**
     * HEAD places this before the rest of removed runs.
     */
    @Inject(method = "removed", at = @At("HEAD"))
    private void talrorix$describeSign(CallbackInfo ci) {
        // Nothing is gathered while the interaction subsystem is inactive.
        if (!ClientInteraction.active()) return;
        final SignText front = sign.getText(SignTextSlot.FRONT);
        final SignText back = sign.getText(SignTextSlot.BACK);
        // Editing the back, for example, fills backLines from the editor's messages and frontLines
        // from the stored front text.
        final List<String> frontLines = slot == SignTextSlot.FRONT
            ? talrorix$edited(messages) : talrorix$lines(front);
        final List<String> backLines = slot == SignTextSlot.BACK
            ? talrorix$edited(messages) : talrorix$lines(back);
        // Each side's RGB colour is ORed with 0xFF000000 to add a fully opaque alpha byte, so
        // 0x123456 becomes 0xFF123456.
        ClientInteraction.beforeSignUpdate(new InteractionPayloads.SignContext(
            sign.getBlockPos(), sign instanceof HangingSignBlockEntity, frontLines, backLines,
            0xFF000000 | front.getColor().getTextColor(),
            0xFF000000 | back.getColor().getTextColor(),
            front.hasGlowingText(), back.hasGlowingText(), sign.isWaxed()));
    }

    /** The editor's lines as raw text, with missing lines as empty strings. */
    @Unique
    private static List<String> talrorix$edited(String[] messages) {
        // Keeps the editor's line count and order; a null entry becomes an empty string, so the
        // list holds no nulls.
        final List<String> lines = new ArrayList<>(messages.length);
        for (String message : messages) lines.add(message == null ? "" : message);
        return lines;
    }

    /** The plain text of a sign side's unfiltered lines. */
    @Unique
    private static List<String> talrorix$lines(SignText text) {
        // getMessages(false) picks the unfiltered lines, and getString flattens each component to
        // plain text without styling.
        final List<String> lines = new ArrayList<>(4);
        for (Component message : text.getMessages(false)) lines.add(message.getString());
        return lines;
    }
}
