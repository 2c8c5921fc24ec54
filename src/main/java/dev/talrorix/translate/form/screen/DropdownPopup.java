/*
 * Shows the open option list of a dropdown as an overlay and handles its input. layout places the
 * list inside a given area next to the owner's header, extract paints the rows, radio marks and an
 * optional scroll bar, and the input methods move the highlight, scroll, or call the owner's
 * select. Bounds are set only by layout, so it must run before painting or input, since until then
 * they are all zero. scroll is a pixel offset kept between 0 and maxScroll.
 */
package dev.talrorix.translate.form.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The list part of a {@link DropdownButton}: an owned overlay painted above the form. */
final class DropdownPopup {
	/**
	 * Padding inside the list frame; INSET / 2 is an extra top gap before the first row.
	 */
	private static final int INSET = 2;

	private final DropdownButton owner;
	private final Font font;
	private final List<Component> options;

	private int x;
	private int y;
	private int width;
	private int height;
	private int scroll;
	/**
	 * Row under the mouse, or -1; recomputed on every extract.
	 */
	private int hovered = -1;
	/**
	 * Keyboard cursor, starting at the owner's selected index.
	 */
	private int highlighted;
	/**
	 * Set once an arrow key moves the highlight.
	 */
	private boolean keyboard;

	DropdownPopup(DropdownButton owner, Font font, List<Component> options, int selected) {
		this.owner = owner;
		this.font = font;
		this.options = options;
		this.highlighted = selected;
	}

	DropdownButton owner() {
		return owner;
	}

	void layout(int areaX, int areaY, int areaWidth, int areaHeight) {
		width = owner.getWidth();
		// Capped at LIST_HEIGHT but never below 20, even when the area is shorter.
		height = Math.min(BedrockStyle.LIST_HEIGHT, Math.max(20, areaHeight));

		int areaRight = areaX + areaWidth;
		int areaBottom = areaY + areaHeight;
		// When the popup is wider than the area, the upper bound falls to areaX, so it pins to the
		// left edge.
		x = Mth.clamp(owner.getX(), areaX, Math.max(areaX, areaRight - width));
		y = placeY(owner.getY(), owner.getHeight(), height, areaY, areaBottom);
		// Scrolls so the highlighted row is visible at the new size.
		reveal(highlighted);
	}

	/** below the header when it fits, else above when that fits, else the roomier side. */
	static int placeY(int headerY, int headerHeight, int listHeight, int areaY, int areaBottom) {
		// Example: header at y 100 with height 20, list 60, area 50 to 150: below is 120 and 180
		// overflows; above is 40, under 50; room below is 30 against 50 above, so 40 is chosen and
		// then clamped up to 50.
		int below = headerY + headerHeight;
		int above = headerY - listHeight;
		int y;
		if (below + listHeight <= areaBottom) y = below;
		else if (above >= areaY) y = above;
		else y = (areaBottom - below >= headerY - areaY) ? below : above;

		// Math.max keeps the clamp valid when the area is shorter than the list, letting areaY
		// win.
		return Mth.clamp(y, areaY, Math.max(areaY, areaBottom - listHeight));
	}

	private int viewportHeight() {
		return height - INSET * 2;
	}

	private int contentHeight() {
		// The extra INSET leaves padding after the last row.
		return options.size() * BedrockStyle.LIST_ROW + INSET;
	}

	private int maxScroll() {
		return Math.max(0, contentHeight() - viewportHeight());
	}

	private boolean scrollable() {
		return maxScroll() > 0;
	}

	private int rowsRight() {
		// Rows stop 6 px short of the right edge when a scroll bar is drawn.
		return x + width - INSET - (scrollable() ? 6 : 0);
	}

	private int rowTop(int index) {
		return y + INSET + INSET / 2 + index * BedrockStyle.LIST_ROW - scroll;
	}

	private void reveal(int index) {
		// Row offset within the content; scrolling up to it subtracts INSET / 2 so the top gap
		// shows, scrolling down aligns its bottom with the viewport's.
		int top = INSET / 2 + index * BedrockStyle.LIST_ROW;
		if (top < scroll) scroll = top - INSET / 2;
		if (top + BedrockStyle.LIST_ROW > scroll + viewportHeight()) {
			scroll = top + BedrockStyle.LIST_ROW - viewportHeight();
		}
		scroll = Mth.clamp(scroll, 0, maxScroll());
	}

	void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		BedrockStyle.listBackground(graphics, x, y, width, height);

		hovered = indexAt(mouseX, mouseY);
		int left = x + INSET;
		int right = rowsRight();
		// Clips rows that are partly scrolled out of the frame.
		graphics.enableScissor(left, y + INSET, right, y + height - INSET);
		for (int index = 0; index < options.size(); index++) {
			int top = rowTop(index);
			// Skips rows wholly above the viewport and stops at the first one wholly below it.
			if (top + BedrockStyle.LIST_ROW <= y + INSET) continue;
			if (top >= y + height - INSET) break;
			// The mouse wins; the keyboard highlight shows only when the pointer is on no row.
			boolean hot = index == hovered || (hovered < 0 && keyboard && index == highlighted);
			boolean chosen = index == owner.selected();
			if (hot) graphics.fill(left, top, right, top + BedrockStyle.LIST_ROW - 1, BedrockStyle.HOVERED_ROW);
			else if (chosen) graphics.fill(left, top, right, top + BedrockStyle.LIST_ROW - 1, BedrockStyle.SELECTED_ROW);

			int markX = left + 5;
			BedrockStyle.radio(graphics, markX, top + 3, chosen, hot);
			int textX = markX + 16;
			graphics.text(font, TextFit.fit(font, options.get(index), Math.max(8, right - textX - 2)), textX, top + 4,
				0xFFFFFFFF, false);
		}
		graphics.disableScissor();

		if (scrollable()) {
			int track = viewportHeight();
			// Handle length is proportional to the visible share, at least 8; a 56 px track over
			// 112 px of content gives 28.
			int handle = Math.max(8, track * track / contentHeight());
			// Maps scroll 0..maxScroll onto the track 0..track - handle, multiplying in long.
			int handleY = y + INSET + (int) ((long) scroll * (track - handle) / maxScroll());
			BedrockStyle.scrollBar(
				graphics, x + width - INSET - BedrockStyle.SCROLL_BAR, y + INSET, track, handleY, handle
			);
		}
	}

	private int indexAt(double mouseX, double mouseY) {
		if (mouseX < x + INSET || mouseX >= rowsRight() || mouseY < y + INSET || mouseY >= y + height - INSET) {
			return -1;
		}

		// Example with LIST_ROW 20, y 0, scroll 30: mouseY 45 gives floor((45 - 3 + 30) / 20) = 3.
		int index = (int) Math.floor((mouseY - (y + INSET + INSET / 2) + scroll) / BedrockStyle.LIST_ROW);
		return index >= 0 && index < options.size() ? index : -1;
	}

	boolean contains(double mouseX, double mouseY) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	/** clicks on the scroll bar jump the list and are not swallowed; any other click is */
	boolean mouseClicked(MouseButtonEvent event) {
		// Clicks right of the rows hit the scroll bar column; the click height sets scroll as a
		// fraction of maxScroll.
		if (event.x() >= rowsRight() && contains(event.x(), event.y())) {
			if (scrollable()) {
				double fraction = (event.y() - y - (double) INSET) / Math.max(1, viewportHeight());
				scroll = Mth.clamp((int) Math.round(fraction * maxScroll()), 0, maxScroll());
			}
			return false;
		}

		int index = indexAt(event.x(), event.y());
		if (index >= 0) owner.select(index);
		return true;
	}

	void mouseScrolled(double amount) {
		// One row per wheel event whatever the amount; positive amounts scroll up.
		scroll = Mth.clamp(scroll - (int) Math.signum(amount) * BedrockStyle.LIST_ROW, 0, maxScroll());
	}

	/** arrows move the highlight; the choice is only made on selection/confirmation keys */
	boolean keyPressed(KeyEvent event) {
		// Escape is consumed without selecting anything.
		if (event.isEscape()) return true;
		if (options.isEmpty()) return event.isSelection() || event.isConfirmation();
		if (event.isUp() || event.isDown()) {
			// Stops at the first and last rows instead of wrapping.
			highlighted = Mth.clamp(highlighted + (event.isUp() ? -1 : 1), 0, options.size() - 1);
			keyboard = true;
			reveal(highlighted);
			return false;
		}
		if (event.isSelection() || event.isConfirmation()) {
			owner.select(highlighted);
			return true;
		}
		return false;
	}
}
