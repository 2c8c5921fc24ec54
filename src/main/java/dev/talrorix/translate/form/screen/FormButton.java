/*
 * Builds and paints full-width form buttons. row returns a bare FormButton, or a horizontal layout
 * of an ImageSlot thumbnail plus a button narrowed by the image column. The label is wrapped once
 * at construction into at most two lines, drawn centred on a plate whose look follows the button
 * state. ImageSlot asks FormImages for the texture on every frame, shows a loading mark while one
 * is pending, and draws the texture through drawFitted.
 */
package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.FormImage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A full-width form button: bedrock plate, font-rendered text that wraps to at most two lines.
 * It also carries the row's thumbnail when there is one.
 */
public final class FormButton extends AbstractButton {
	private static final int MAX_LINES = 2;

	private final Font font;
	private final Runnable onPress;
	/**
	 * Wrapped once here, so a later width change does not rewrap the label.
	 */
	private final List<FormattedCharSequence> lines;

	public FormButton(Font font, Component text, int width, int height, Runnable onPress) {
		super(0, 0, width, height, text);
		this.font = font;
		this.onPress = onPress;
		// Leaves about 4 px each side, with a floor of 8.
		this.lines = TextFit.wrap(font, text, Math.max(8, width - 8), MAX_LINES);
	}

	/** The button as one row of a multi-component widget, with its thumbnail slot if it has one. */
	public static LayoutElement row(
		Font font, Component text, @Nullable FormImage image, int width, Runnable onPress
	) {
		if (image == null) return new FormButton(font, text, width, BedrockStyle.ROW_HEIGHT, onPress);

		LinearLayout row = LinearLayout.horizontal().spacing(0);
		row.addChild(new ImageSlot(image));
		row.addChild(new FormButton(font, text, width - BedrockStyle.IMAGE_COLUMN, BedrockStyle.ROW_HEIGHT, onPress));
		return row;
	}

	@Override
	public void onPress(InputWithModifiers input) {
		onPress.run();
	}

	private BedrockStyle.ButtonState state() {
		if (!this.active) return BedrockStyle.ButtonState.DISABLED;
		// PRESSED only while hovered with the left button held; focus alone gives HOVER.
		if (this.isHovered() && Minecraft.getInstance().mouseHandler.isLeftPressed()) {
			return BedrockStyle.ButtonState.PRESSED;
		}
		return this.isHoveredOrFocused() ? BedrockStyle.ButtonState.HOVER : BedrockStyle.ButtonState.NORMAL;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		BedrockStyle.ButtonState state = state();
		BedrockStyle.button(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), state);

		// alpha (0 to 1) becomes a 0 to 255 channel on the state's text colour.
		int color = ARGB.color(Math.round(this.alpha * 255.0F), BedrockStyle.buttonText(state));
		int lineHeight = font.lineHeight;
		// Example: two lines with lineHeight 9 give 17, so a 20-high button starts text at getY()
		// + 2.
		int blockHeight = lines.size() * lineHeight - 1;
		int y = this.getY() + (this.getHeight() - blockHeight) / 2 + 1;
		// Text drops one pixel to follow the pressed plate.
		if (state == BedrockStyle.ButtonState.PRESSED) y++;

		for (FormattedCharSequence line : lines) {
			// Each line is centred by its own measured width.
			graphics.text(font, line, this.getX() + (this.getWidth() - font.width(line)) / 2, y, color, false);
			y += lineHeight;
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		this.defaultButtonNarrationText(output);
	}

	/** The thumbnail next to a button: the image, the loading circle, or blank while it's missing. */
	static final class ImageSlot extends AbstractWidget {
		private final FormImage image;

		ImageSlot(FormImage image) {
			super(0, 0, BedrockStyle.IMAGE_COLUMN, BedrockStyle.ROW_HEIGHT, Component.empty());
			this.image = image;
			// Inactive, so the slot does not react to clicks itself.
			this.active = false;
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			int x = this.getX() + (this.getWidth() - BedrockStyle.IMAGE_SIZE) / 2;
			int y = this.getY() + (this.getHeight() - BedrockStyle.IMAGE_SIZE) / 2;
			// slots outside the scissor area are skipped entirely
			if (!graphics.containsPointInScissor(x, y) && !graphics.containsPointInScissor(x, y + BedrockStyle.IMAGE_SIZE - 1)) return;

			// Null covers not yet started, still loading and failed; only loading draws anything.
			FormImages.Loaded loaded = FormImages.get(image);
			if (loaded == null) {
				if (FormImages.isLoading(image)) {
					// Wall-clock time drives the loading animation.
					BedrockStyle.loading(graphics, x + 1, y + 14, System.currentTimeMillis());
				}
				return;
			}
			FormButton.drawFitted(graphics, loaded, x, y, BedrockStyle.IMAGE_SIZE);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {}
	}

	/** Scales a thumbnail to fit a square slot without cropping it. */
	static void drawFitted(GuiGraphicsExtractor graphics, FormImages.Loaded loaded, int x, int y, int size) {
		// Example: a 64x32 texture in a 32 slot scales by 0.5 to 32x16, drawn 8 px down to centre
		// it.
		float scale = Math.min((float) size / loaded.width(), (float) size / loaded.height());
		// At least 1 px, so an extreme aspect ratio still draws something.
		int w = Math.max(1, Math.round(loaded.width() * scale));
		int h = Math.max(1, Math.round(loaded.height() * scale));
		// Draws the whole texture, from u and v zero at full size, into the w by h box.
		graphics.blit(
			RenderPipelines.GUI_TEXTURED, loaded.id(), x + (size - w) / 2, y + (size - h) / 2,
			0.0F, 0.0F, w, h, loaded.width(), loaded.height(), loaded.width(), loaded.height()
		);
	}
}
