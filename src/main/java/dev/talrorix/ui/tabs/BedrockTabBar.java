package dev.talrorix.ui.tabs;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * A tab bar laid out by {@link MultiplayerHeader}, with "[" and "]" bumper chips that step through
 * the tabs, and a framed background behind the content area of every tab except one.
 */
public final class BedrockTabBar extends TabNavigationBar {
	/** Vanilla's menu list backdrop, used outside a world. */
	private static final Identifier MENU_LIST_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_list_background.png");

	private static final int CHIP_BODY = 0xFF48494A;
	private static final int CHIP_DEPTH = 0xFF313233;
	private static final int CHIP_TEXT = 0xFFD0D1D4;

	private final TabManager manager;
	/** The one tab drawn without the background box. */
	private final Tab frameless;

	/**
	 * Null until place() runs; chipAt and rendering check for that.
	 */
	private MultiplayerHeader.Layout header;
	private ScreenRectangle area = ScreenRectangle.empty();
	private int footerHeight;

	public BedrockTabBar(TabManager manager, List<TabButton> buttons, List<Tab> tabs, Tab frameless) {
		// Position and width stay zero until place() sets them from the header layout; only the
		// height is fixed here.
		super(0, 0, 0, MultiplayerHeader.TAB_HEIGHT, manager, ImmutableList.copyOf(buttons), ImmutableList.copyOf(tabs));
		this.manager = manager;
		this.frameless = frameless;
	}

	/** Lays the bar and its tab buttons out against the header layout. */
	public void place(MultiplayerHeader.Layout header, ScreenRectangle area, int footerHeight) {
		this.header = header;
		this.area = area;
		this.footerHeight = footerHeight;

		ScreenRectangle bar = header.bar();
		setPosition(bar.left(), bar.top());
		setWidth(bar.width());
		int x = bar.left();
		for (TabButton button : tabButtons) {
			button.setWidth(header.tabWidth());
			button.setPosition(x, bar.top());
			// With tabs 100 wide, the buttons start at 0, 99 and 198.
			x += header.tabWidth() - 1; // a one-pixel overlap draws one seam instead of two borders
		}
	}

	@Override
	public void arrangeElements(int width) {
		// Deliberately empty: place() sets the tab widths and positions.
	}

	@Override
	public ScreenRectangle getRectangle() {
		// Built from the fields place() sets, so hit tests match the laid-out bar.
		return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		if (!visible) {
			return false;
		}
		for (TabButton button : tabButtons) {
			if (button.getRectangle().containsPoint((int) mouseX, (int) mouseY)) {
				return true;
			}
		}
		// The bumper chips count as part of the bar.
		return chipAt(mouseX, mouseY) != 0;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		int chip = chipAt(event.x(), event.y());
		// Only the primary button steps through tabs. Other buttons fall through, as do clicks
		// outside the chips.
		if (chip != 0 && event.button() == 0) {
			step(chip);
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	/**
	 * Moves the selection to the nearest enabled tab in {@code direction}; returns false, changing
	 * nothing, when there is none.
	 */
	public boolean step(int direction) {
		boolean[] active = new boolean[tabButtons.size()];
		for (int i = 0; i < active.length; i++) {
			active[i] = tabButtons.get(i).active;
		}
		// When the current tab is not in the list, indexOf gives -1, stepTarget returns -1 and
		// nothing changes.
		int target = stepTarget(tabs.indexOf(manager.getCurrentTab()), direction, active);
		if (target < 0) {
			return false;
		}
		selectTab(target, true);
		return true;
	}

	/**
	 * The index {@link #step} lands on: the nearest enabled tab in {@code direction}, or {@code -1}
	 * past the end. It does not wrap around.
	 */
	static int stepTarget(int current, int direction, boolean[] active) {
		if (current < 0 || current >= active.length) {
			return -1;
		}
		int target = current + direction;
		// Disabled tabs are skipped. From 0 going right, [on, off, on] lands on 2, while [on, off]
		// gives -1.
		while (target >= 0 && target < active.length && !active[target]) {
			target += direction;
		}
		return target >= 0 && target < active.length ? target : -1;
	}

	/** {@code -1} for the left bumper, {@code 1} for the right, {@code 0} for neither. */
	private int chipAt(double mouseX, double mouseY) {
		// With the chips hidden or the header not yet placed, the chips have no hit area either.
		if (header == null || !header.chips() || !visible) {
			return 0;
		}
		if (header.leftChip().containsPoint((int) mouseX, (int) mouseY)) {
			return -1;
		}
		if (header.rightChip().containsPoint((int) mouseX, (int) mouseY)) {
			return 1;
		}
		return 0;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		Minecraft minecraft = Minecraft.getInstance();

		// The content area's background and its separators, above the footer.
		if (manager.getCurrentTab() != frameless && area.height() > footerHeight) {
			// Without a world the menu backdrop is used, and inside one the in-world backdrop. It
			// fills from the area's top down to the footer's top.
			graphics.blit(RenderPipelines.GUI_TEXTURED,
					minecraft.level == null ? MENU_LIST_BACKGROUND : AbstractSelectionList.INWORLD_MENU_LIST_BACKGROUND,
					area.left(), area.top(), area.right(), area.bottom() - footerHeight, area.width(),
					area.bottom() - footerHeight - area.top(), 32, 32);

			// The header separator sits 2px above the area. The footer separator starts at the
			// footer's top edge.
			graphics.blit(RenderPipelines.GUI_TEXTURED,
					minecraft.level == null ? Screen.HEADER_SEPARATOR : Screen.INWORLD_HEADER_SEPARATOR,
					area.left(), area.top() - 2, 0f, 0f, area.width(), 2, 32, 2);
			graphics.blit(RenderPipelines.GUI_TEXTURED,
					minecraft.level == null ? Screen.FOOTER_SEPARATOR : Screen.INWORLD_FOOTER_SEPARATOR,
					area.left(), area.bottom() - footerHeight, 0f, 0f, area.width(), 2, 32, 2);
		}

		if (header != null && header.chips()) {
			Font font = minecraft.font;
			chip(graphics, font, header.leftChip(), "[", mouseX, mouseY);
			chip(graphics, font, header.rightChip(), "]", mouseX, mouseY);
		}

		// The tab buttons are drawn last, so they sit over the backdrop and the chips.
		super.extractWidgetRenderState(graphics, mouseX, mouseY, a);
	}

	/** One bumper chip, drawn in the same colours as the raised tabs. */
	private static void chip(GuiGraphicsExtractor graphics, Font font, ScreenRectangle box, String key, int mouseX, int mouseY) {
		boolean hot = box.containsPoint(mouseX, mouseY);
		int x = box.left();
		int y = box.top();
		graphics.fill(x, y, box.right(), box.bottom(), BedrockTabButton.OUTLINE);
		// The body stops 3px short of the bottom, leaving two rows of depth and one of outline.
		graphics.fill(x + 1, y + 1, box.right() - 1, box.bottom() - 3,
				hot ? BedrockTabButton.HOVER_BODY : CHIP_BODY);
		graphics.fill(x + 1, box.bottom() - 3, box.right() - 1, box.bottom() - 1, BedrockTabButton.DEPTH);
		int textX = x + (box.width() - font.width(key)) / 2 + 1;
		graphics.text(font, key, textX, y + 2, CHIP_TEXT, false);
	}
}
