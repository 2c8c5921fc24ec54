package dev.talrorix.translate.form.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Bedrock-style form header close button: a 21px tile with an X glyph
 * centred in it, backed by a light plate on hover and a darker one while
 * pressed.
 */
public final class CloseButton extends AbstractButton {

    public static final int SIZE = 21;

    /** Size of the X glyph, centred in the tile. */
    private static final int GLYPH = 15;

    private final Runnable onPress;

    public CloseButton(int x, int y, Runnable onPress) {
        super(x, y, SIZE, SIZE, Component.translatableWithFallback("talrorix.formhud.form.close", "Close"));
        this.onPress = onPress;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        onPress.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // With SIZE 21 and GLYPH 15, the glyph sits (21 - 15) / 2 = 3px in from each edge.
        int gx = getX() + (SIZE - GLYPH) / 2;
        int gy = getY() + (SIZE - GLYPH) / 2;
        // The pressed look needs the cursor over the tile and the left button held. Dragging off
        // the tile removes it.
        boolean pressed = isHovered() && Minecraft.getInstance().mouseHandler.isLeftPressed();
        if (pressed) {
            graphics.fill(gx, gy, gx + GLYPH, gy + GLYPH, 0xFF949494);
        } else if (isHoveredOrFocused()) {
            graphics.fill(gx, gy, gx + GLYPH, gy + GLYPH, 0xFFAEAEAE);
        }
        // White glyph on the dark pressed plate, dark grey otherwise.
        BedrockStyle.closeGlyph(graphics, gx, gy, pressed ? 0xFFFFFFFF : 0xFF464546);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
