package dev.talrorix.ui.tabs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A tab button drawn as a flat-coloured raised tab: the selected tab sits lower and loses its
 * depth rung, and its label is underlined.
 */
public final class BedrockTabButton extends TabButton {
	static final int OUTLINE = 0xFF1E1E1F;
	static final int SELECTED_TOP = 0xFF5A5B5C;
	static final int SELECTED_BODY = 0xFF313233;
	static final int SELECTED_BOTTOM = 0xFF454647;
	static final int RAISED_TOP = 0xFF6D6D6E;
	static final int RAISED_BODY = 0xFF48494A;
	static final int RAISED_BOTTOM = 0xFF5A5B5C;
	static final int HOVER_TOP = 0xFF79797B;
	static final int HOVER_BODY = 0xFF58585A;
	static final int HOVER_BOTTOM = 0xFF68686A;
	/** The rung under an unselected tab. */
	static final int DEPTH = 0xFF313233;

	private static final int DEPTH_HEIGHT = 2;

	static final int LABEL = 0xFFFFFFFF;
	static final int LABEL_DISABLED = 0xFF8C8D90;
	/** Drawn around the tab while it has keyboard focus. */
	static final int FOCUS_RING = 0xFFFFFFFF;

	public BedrockTabButton(TabManager tabManager, Tab tab, int width) {
		super(tabManager, tab, width, MultiplayerHeader.TAB_HEIGHT);
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		// Keep the message in step with the tab's title.
		Component title = tab().getTabTitle();
		// The message is updated only when the title changes, so a renamed tab shows its new
		// title.
		if (!title.equals(getMessage())) {
			setMessage(title);
		}

		int x = getX();
		int y = getY();
		int right = x + getWidth();
		int bottom = y + getHeight();
		boolean selected = isSelected();

		// The selected tab sits 2px lower and has no depth rung.
		int top = selected ? y + 2 : y;
		int bodyTop = top + 2;
		int bodyBottom = selected ? bottom - 2 : bottom - 2 - DEPTH_HEIGHT;

		// Selected and disabled tabs never take the hover colours.
		boolean hot = !selected && active && isHoveredOrFocused();

		graphics.fill(x, top, right, bottom, OUTLINE);
		graphics.fill(x + 1, top + 1, right - 1, bodyTop,
				selected ? SELECTED_TOP : hot ? HOVER_TOP : RAISED_TOP);
		graphics.fill(x + 1, bodyTop, right - 1, bodyBottom,
				selected ? SELECTED_BODY : hot ? HOVER_BODY : RAISED_BODY);
		graphics.fill(x + 1, bodyBottom, right - 1, bodyBottom + 1,
				selected ? SELECTED_BOTTOM : hot ? HOVER_BOTTOM : RAISED_BOTTOM);
		if (!selected) {
			graphics.fill(x + 1, bodyBottom + 1, right - 1, bottom - 1, DEPTH);
		}

		Font font = Minecraft.getInstance().font;
		// Labels too wide for the tab are cut with an ellipsis.
		FormattedCharSequence label = fit(font, title, getWidth() - 8);
		int labelWidth = font.width(label);
		int textX = x + (getWidth() - labelWidth) / 2;
		// Vertically centred in the body.
		int textY = top + 2 + ((bodyBottom - top) - 2 - 8) / 2;
		graphics.text(font, label, textX, textY, active ? LABEL : LABEL_DISABLED, false);
		if (selected) {
			// Underline the selected tab's label.
			graphics.fill(textX, textY + 10, textX + labelWidth, textY + 11,
					active ? LABEL : LABEL_DISABLED);
		}

		// Focus ring, only when navigating by keyboard.
		if (isFocused() && Minecraft.getInstance().getLastInputType().isKeyboard()) {
			// One pixel outside the tab, measured from the lowered top when selected.
			graphics.outline(x - 1, top - 1, getWidth() + 2, bottom - top + 2, FOCUS_RING);
		}

		handleCursor(graphics);
	}

	/** The text as is when it fits {@code maxWidth}, otherwise cut down with a trailing "...". */
	static FormattedCharSequence fit(Font font, Component text, int maxWidth) {
		if (font.width(text) <= maxWidth) {
			return text.getVisualOrderText();
		}
		String ellipsis = "...";
		// This never goes below zero. When the width cannot hold even the ellipsis, only "..." is
		// shown.
		int keep = Math.max(0, maxWidth - font.width(ellipsis));
		String cut = font.plainSubstrByWidth(text.getString(), keep);
		// The text is rebuilt from its plain string, so only the root style carries over; styles
		// on its parts are lost.
		return net.minecraft.network.chat.Component.literal(cut + ellipsis)
				.withStyle(text.getStyle())
				.getVisualOrderText();
	}
}
