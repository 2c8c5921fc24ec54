package dev.talrorix.ui.tabs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Where the multiplayer screen puts its header elements: title, settings and account buttons,
 * and, with more than one tab, the tab bar and its bumper chips.
 *
 * Everything here is a pure function of the screen size and the measured widths.
 */
public final class MultiplayerHeader {
	/** Header height without a tab bar. */
	public static final int VANILLA_HEIGHT = 33;
	/** Buttons' top without a bar, and their right inset. */
	public static final int MARGIN = 6;
	public static final int BUTTON = 20;
	public static final int GAP = 4;

	/** The title row's height with the bar. */
	public static final int TITLE_ROW = 24;
	/** The title's top with the bar. */
	public static final int TITLE_Y = 8;
	/** The buttons' top with the bar. */
	public static final int BUTTON_Y = 2;
	/** The tab bar's top. */
	public static final int TAB_Y = 24;
	public static final int TAB_HEIGHT = 24;
	/** Header height with the bar. */
	public static final int HEIGHT = TAB_Y + TAB_HEIGHT + 2;

	public static final int MAX_TAB_WIDTH = 120;
	public static final int MIN_TAB_WIDTH = 60;
	public static final int MAX_BAR_WIDTH = 305;
	/** The bumper chips' outer box. */
	public static final int CHIP_WIDTH = 11;
	public static final int CHIP_HEIGHT = 13;
	/** Space between a chip and the bar. */
	public static final int CHIP_GAP = 4;
	/** Space kept clear on each side of the bar. */
	private static final int SIDE = 4;

	private MultiplayerHeader() {}

	/**
	 * @param identityWidth the width the account button would like
	 * @param tabCount the number of tabs; with one or fewer there is no bar
	 */
	public static Layout compute(int windowWidth, int titleWidth, int identityWidth, int tabCount) {
		boolean hasBar = tabCount > 1;
		int titleRow = hasBar ? TITLE_ROW : VANILLA_HEIGHT;
		int buttonY = hasBar ? BUTTON_Y : MARGIN;
		int titleY = hasBar ? TITLE_Y : 12;

		int settingsSpot = windowWidth - MARGIN - BUTTON;
		int titleStart = (windowWidth - titleWidth) / 2;
		int titleEnd = titleStart + titleWidth;

		// The account button yields room rather than the title moving.
		int rightEdge = settingsSpot - GAP;
		// This is the room between the title's end plus 8px and the gap before settings. A 400
		// window with a 100 title gives 370 - 258 = 112.
		int place = rightEdge - (titleEnd + 8);
		int width;
		boolean visible;
		if (place >= identityWidth) {
			width = identityWidth;
			visible = place >= BUTTON;
		} else if (place >= BUTTON + 4 + 52) {
			width = place;
			visible = true;
		} else {
			// Too little room for a labelled button: shrink to a square one, hidden when even that does not fit.
			width = BUTTON;
			visible = place >= BUTTON;
		}
		// The button is anchored at its right edge, so losing width moves its left side, never the
		// settings button.
		ScreenRectangle accountButton = new ScreenRectangle(rightEdge - width, buttonY, width, BUTTON);
		ScreenRectangle settingsButton = new ScreenRectangle(settingsSpot, buttonY, BUTTON, BUTTON);

		ScreenRectangle titleBox = new ScreenRectangle(titleStart, titleY, titleWidth, 9);

		if (!hasBar) {
			return new Layout(VANILLA_HEIGHT, titleBox, settingsButton, accountButton, visible, 0,
					ScreenRectangle.empty(), false, titleRow);
		}

		// Leave room for the chips on both sides of the strip.
		int chipRoom = CHIP_WIDTH * 2 + GAP * 2;
		int usable = Math.min(windowWidth - SIDE * 2, MAX_BAR_WIDTH);
		// A 400 window gives a usable width of min(392, 305) = 305. With 3 tabs, 275 >= 180, so
		// chips are shown and 275 remains.
		boolean chips = usable - chipRoom >= tabCount * MIN_TAB_WIDTH;
		if (chips) {
			usable -= chipRoom;
		}
		// Round up so the tabs fill the usable width.
		int tabWidth = Math.max(30,
				Math.min(MAX_TAB_WIDTH, (usable + tabCount - 1) / tabCount));
		int barWidth = barWidth(tabWidth, tabCount);
		int barLeft = (windowWidth - barWidth) / 2;
		ScreenRectangle bar = new ScreenRectangle(barLeft, TAB_Y, barWidth, MultiplayerHeader.TAB_HEIGHT);
		return new Layout(HEIGHT, titleBox, settingsButton, accountButton, visible, tabWidth, bar, chips, titleRow);
	}

	/** Each tab after the first overlaps its left neighbour by one seam pixel. */
	public static int barWidth(int tabWidth, int tabCount) {
		// Three tabs of 92 give 276 - 2 = 274.
		return tabCount * tabWidth - (tabCount - 1);
	}

	/**
	 * @param accountVisible false when the account button is left too little room to be shown
	 * @param tabWidth {@code 0} when there is no bar
	 */
	public record Layout(int height, ScreenRectangle title, ScreenRectangle settings, ScreenRectangle account,
						 boolean accountVisible, int tabWidth, ScreenRectangle bar, boolean chips, int titleRow) {
		public boolean hasBar() {
			// This holds because compute gives a tab width of at least 30 whenever there is a bar,
			// and 0 otherwise.
			return tabWidth > 0;
		}

		/** {@code [} before the first tab, {@code ]} after the last. */
		public ScreenRectangle leftChip() {
			return new ScreenRectangle(bar.left() - CHIP_GAP - CHIP_WIDTH, chipY(), CHIP_WIDTH, CHIP_HEIGHT);
		}

		public ScreenRectangle rightChip() {
			return new ScreenRectangle(bar.right() + CHIP_GAP, chipY(), CHIP_WIDTH, CHIP_HEIGHT);
		}

		private int chipY() {
			// The top is 30 for a bar at 24.
			return bar.top() + 2 + 4;
		}

		public ScreenRectangle tabArea(int width, int screenHeight) {
			// The area starts below the header, and its height never goes negative on a short
			// screen.
			return new ScreenRectangle(0, height, width, Math.max(0, screenHeight - height));
		}
	}
}
