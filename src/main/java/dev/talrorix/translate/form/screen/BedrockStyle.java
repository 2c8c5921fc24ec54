package dev.talrorix.translate.form.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;

/**
 * Bedrock-style GUI primitives drawn from solid fills: the panel, buttons, sliders, switches and the other controls,
 * plus the layout metrics and text colors shared by the form screens.
 * <p>
 * Everything is short {@code fill} bands rather than textures, so it stays sharp at any GUI scale and needs no
 * texture resources.
 */
public final class BedrockStyle {
	/**
	 * Layout metrics in GUI pixels. Several drawing methods below hardcode the same sizes (the
	 * ten-pixel marks, the slider handle, the thirty-wide switch, the bulb), so changing a
	 * constant here does not change what they draw.
	 */
	public static final int PANEL_WIDTH = 225;
	public static final int PANEL_HEIGHT = 200;
	public static final int TITLE_BAR = 23;
	public static final int SIDE = 8;
	public static final int BOTTOM = 8;
	public static final int PANE_INSET = 2;
	public static final int SCROLL_BAR = 5;
	public static final int SCROLL_GAP = 2;
	public static final int CONTENT_INSET = 4;
	public static final int ROW_HEIGHT = 32;
	public static final int IMAGE_COLUMN = 34;
	public static final int IMAGE_SIZE = 32;
	public static final int CONTROL_HEIGHT = 30;
	public static final int SLIDER_HEIGHT = 16;
	public static final int SLIDER_HANDLE = 10;
	public static final int SWITCH_WIDTH = 30;
	public static final int SWITCH_HEIGHT = 16;
	public static final int LIST_ROW = 17;
	public static final int MARK = 10;
	public static final int BULB_WIDTH = 7;
	public static final int BULB_HEIGHT = 11;
	public static final int BULB_RIGHT = 14;
	public static final int BULB_RESERVE = 28;
	public static final int OPTION_GAP = 4;
	public static final int CAPTION_GAP = 2;
	public static final int LIST_HEIGHT = 60;
	public static final float LARGE_FONT = 2.0F;

	/**
	 * Full-alpha ARGB colors; LOCKED_ALPHA is a multiplier to apply to them, not a color.
	 */
	public static final int TITLE_TEXT = 0xFF4C4C4C;
	public static final int BUTTON_TEXT = 0xFF4C4C4C;
	public static final int CHECKED_TEXT = 0xFF1F1F1F;
	public static final int BODY_TEXT = 0xFFFFFFFF;
	public static final int NPC_TEXT = 0xFF000000;
	public static final int PLACEHOLDER_TEXT = 0xFFD9D9D9;
	public static final int DIVIDER = 0xFFC6C6C6;
	public static final int SELECTED_ROW = 0xFF4A484A;
	public static final int HOVERED_ROW = 0xFF177400;
	public static final float LOCKED_ALPHA = 0.5F;

	private static final int OUTLINE = 0xFF000000;
	private static final int FACE = 0xFFC6C6C6;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int SHADE = 0xFF555555;
	private static final int HOLE_EDGE = 0xFF393939;
	private static final int HOLE_CORNER = 0xFF6B6B6B;
	/**
	 * The only translucent base color: its alpha byte is 0xCC.
	 */
	private static final int INTERIOR = 0xCC090909;
	private static final int DARK_BORDER = 0xFF131313;

	private BedrockStyle() {
	}

	/** The chamfered panel with a dark translucent content hole below the title bar, inset by the side and bottom margins. */
	public static void panel(final GuiGraphicsExtractor graphics,
			final int x, final int y,
			final int width, final int height
	) {
		// The frame goes down first so the hole edges and interior overwrite its face.
		opaquePanel(graphics, x, y, width, height);
		final int right = x + width;
		final int bottom = y + height;
		final int holeX = x + SIDE;
		final int holeY = y + TITLE_BAR;
		final int holeRight = right - SIDE;
		final int holeBottom = bottom - BOTTOM;
		// Dark edge on the top and left, white on the bottom and right, lighter corners where they meet.
		graphics.fill(holeX - 1, holeY - 1, holeRight, holeY, HOLE_EDGE);
		graphics.fill(holeX - 1, holeY, holeX, holeBottom, HOLE_EDGE);
		graphics.fill(holeX, holeBottom, holeRight + 1, holeBottom + 1, WHITE);
		graphics.fill(holeRight, holeY, holeRight + 1, holeBottom, WHITE);
		graphics.fill(holeRight, holeY - 1, holeRight + 1, holeY, HOLE_CORNER);
		graphics.fill(holeX - 1, holeBottom, holeX, holeBottom + 1, HOLE_CORNER);
		// For a 225 by 200 panel the hole spans x + 8 to x + 217 and y + 23 to y + 192.
		graphics.fill(holeX, holeY, holeRight, holeBottom, INTERIOR);
	}

	/** The chamfered panel frame: a black outline with cut corners, a light top-left rim, a shaded bottom-right rim and a gray face. */
	public static void opaquePanel(final GuiGraphicsExtractor graphics,
			final int x, final int y,
			final int width, final int height
	) {
		final int right = x + width;
		final int bottom = y + height;
		// The face fills first; the outline and rims drawn after it overwrite its edges, and the
		// corners are cut three pixels deep.
		graphics.fill(x + 1, y + 3, right - 1, bottom - 3, FACE);
		graphics.fill(x + 2, y + 2, right - 2, y + 3, FACE);

		// Black outline stepping around the cut corners.
		graphics.fill(x + 3, y, right - 3, y + 1, OUTLINE);
		graphics.fill(x + 2, y + 1, x + 3, y + 2, OUTLINE);
		graphics.fill(right - 3, y + 1, right - 2, y + 2, OUTLINE);
		graphics.fill(x + 1, y + 2, x + 2, y + 3, OUTLINE);
		graphics.fill(right - 2, y + 2, right - 1, y + 3, OUTLINE);
		graphics.fill(x, y + 3, x + 1, bottom - 3, OUTLINE);
		graphics.fill(right - 1, y + 3, right, bottom - 2, OUTLINE);
		graphics.fill(x + 1, bottom - 3, x + 2, bottom - 2, OUTLINE);
		graphics.fill(x + 2, bottom - 2, x + 3, bottom - 1, OUTLINE);
		graphics.fill(right - 2, bottom - 2, right - 1, bottom - 1, OUTLINE);
		graphics.fill(x + 3, bottom - 1, right - 2, bottom, OUTLINE);

		// Light rim along the top and left.
		graphics.fill(x + 3, y + 1, right - 3, y + 2, WHITE);
		graphics.fill(x + 2, y + 2, right - 3, y + 3, WHITE);
		graphics.fill(x + 1, y + 3, x + 4, y + 4, WHITE);
		graphics.fill(x + 1, y + 4, x + 3, bottom - 3, WHITE);

		// Shaded rim along the right and bottom.
		graphics.fill(right - 3, y + 3, right - 1, bottom - 3, SHADE);
		graphics.fill(right - 4, bottom - 4, right - 3, bottom - 3, SHADE);
		graphics.fill(x + 2, bottom - 3, right - 1, bottom - 2, SHADE);
		graphics.fill(x + 3, bottom - 2, right - 2, bottom - 1, SHADE);
	}

	/** A portrait window: a black outline around a dark gray fill. */
	public static void portraitWindow(final GuiGraphicsExtractor graphics,
			final int x, final int y,
			final int width, final int height
	) {
		outline(graphics, x, y, x + width, y + height, OUTLINE);
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF494949);
	}

	private static final int BUBBLE_FACE = 0xFFEEE9E4;
	private static final int BUBBLE_EDGE = 0xFFB3B3B3;
	private static final int BUBBLE_SHADOW = 0xFF585658;
	private static final int BUBBLE_DEEP_SHADOW = 0xFF3C3C3C;

	/**
	 * A speech bubble with rounded, stepped corners, a gray rim and a two-unit shadow along its right and bottom edges.
	 * The given width and height include the shadow.
	 */
	public static void speechBubble(final GuiGraphicsExtractor graphics,
			final int x, final int y,
			final int width, final int height
	) {
		// Right and bottom exclude the two-pixel shadow, which is drawn beyond them.
		final int right = x + width - 2;
		final int bottom = y + height - 2;
		graphics.fill(x + 1, y + 4, right - 1, bottom - 4, BUBBLE_FACE);
		// Each step s widens the face row and moves the rim pixel outward, forming three-step
		// rounded corners.
		for (int s = 1; s <= 3; s++) {
			graphics.fill(x + 5 - s, y + s, right - 5 + s, y + s + 1, BUBBLE_FACE);
			graphics.fill(x + 1 + s, bottom - 5 + s, right - 1 - s, bottom - 4 + s, BUBBLE_FACE);
			graphics.fill(x + 4 - s, y + s, x + 5 - s, y + s + 1, BUBBLE_EDGE);
			graphics.fill(right - 5 + s, y + s, right - 4 + s, y + s + 1, BUBBLE_EDGE);
			graphics.fill(x + s, bottom - 5 + s, x + s + 1, bottom - 4 + s, BUBBLE_EDGE);
			graphics.fill(right - 1 - s, bottom - 5 + s, right - s, bottom - 4 + s, BUBBLE_EDGE);
		}
		graphics.fill(x + 4, y, right - 4, y + 1, BUBBLE_EDGE);
		graphics.fill(x + 4, bottom - 1, right - 4, bottom, BUBBLE_EDGE);
		graphics.fill(x, y + 4, x + 1, bottom - 4, BUBBLE_EDGE);
		graphics.fill(right - 1, y + 4, right, bottom - 4, BUBBLE_EDGE);
		// Two-unit shadow down the right side, around the corner and along the bottom.
		graphics.fill(right, y + 5, right + 1, bottom - 4, BUBBLE_SHADOW);
		graphics.fill(right + 1, y + 6, right + 2, bottom - 3, BUBBLE_DEEP_SHADOW);
		for (int s = 0; s < 4; s++) {
			graphics.fill(right - 1 - s, bottom - 4 + s, right - s, bottom - 3 + s, BUBBLE_SHADOW);
			graphics.fill(right - s, bottom - 4 + s, right + 2 - s, bottom - 3 + s, BUBBLE_DEEP_SHADOW);
		}
		graphics.fill(x + 6, bottom, right - 4, bottom + 1, BUBBLE_SHADOW);
		graphics.fill(right - 4, bottom, right - 2, bottom + 1, BUBBLE_DEEP_SHADOW);
		graphics.fill(x + 7, bottom + 1, right - 3, bottom + 2, BUBBLE_DEEP_SHADOW);
	}

	/** The bubble's point: a stepped wedge of the bubble face over a shaded, stepped slope. */
	public static void bubblePoint(final GuiGraphicsExtractor graphics, final int x, final int y) {
		// Row r of the wedge starts at 14 - 2r, so it grows two pixels per row from 2 wide to the
		// full 16.
		for (int row = 0; row < 8; row++) graphics.fill(x + 14 - 2 * row, y + row, x + 16, y + row + 1, BUBBLE_FACE);
		graphics.fill(x, y + 8, x + 16, y + 9, BUBBLE_FACE);
		for (int s = 0; s < 8; s++) {
			final int row = y + 9 + s;
			// No shadow on the first slope row, where it would start two pixels left of x.
			if (s > 0) graphics.fill(x + 2 * s - 2, row, x + 2 * s, row + 1, BUBBLE_SHADOW);
			graphics.fill(x + 2 * s, row, x + Math.min(16, 2 * s + 2), row + 1, 0xFFACACAC);
			graphics.fill(x + 2 * s + 2, row, x + 16, row + 1, BUBBLE_FACE);
		}
		// The point occupies rows y to y + 17 and columns x to x + 15.
		graphics.fill(x + 14, y + 17, x + 15, y + 18, BUBBLE_SHADOW);
	}

	/**
	 * Nine colors laid out like a 3x3 grid: four corner pixels, four one-pixel edges and the face.
	 * Edges stop one pixel short of each end so they never overlap the corners.
	 */
	private static void bevel(final GuiGraphicsExtractor graphics, final int x, final int y, final int right, final int bottom,
			final int topLeft, final int top, final int topRight, final int left,
			final int face, final int right2, final int bottomLeft, final int bottom2, final int bottomRight
	) {
		// Too small to hold edges and corners, so the whole box takes the face color.
		if (right - x < 2 || bottom - y < 2) {
			graphics.fill(x, y, right, bottom, face);
			return;
		}
		graphics.fill(x + 1, y + 1, right - 1, bottom - 1, face);
		graphics.fill(x + 1, y, right - 1, y + 1, top);
		graphics.fill(x + 1, bottom - 1, right - 1, bottom, bottom2);
		graphics.fill(x, y + 1, x + 1, bottom - 1, left);
		graphics.fill(right - 1, y + 1, right, bottom - 1, right2);
		graphics.fill(x, y, x + 1, y + 1, topLeft);
		graphics.fill(right - 1, y, right, y + 1, topRight);
		graphics.fill(x, bottom - 1, x + 1, bottom, bottomLeft);
		graphics.fill(right - 1, bottom - 1, right, bottom, bottomRight);
	}

	private static void outline(final GuiGraphicsExtractor graphics, final int x, final int y, final int right, final int bottom, final int color) {
		graphics.fill(x, y, right, y + 1, color);
		graphics.fill(x, bottom - 1, right, bottom, color);
		graphics.fill(x, y + 1, x + 1, bottom - 1, color);
		graphics.fill(right - 1, y + 1, right, bottom - 1, color);
	}

	public enum ButtonState {NORMAL, HOVER, PRESSED, CHECKED, DISABLED}

	/** A button: a dark outline, white while hovered or pressed, around a bevelled face colored by state. */
	public static void button(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final ButtonState state) {
		final int right = x + width;
		final int bottom = y + height;
		final boolean lit = state == ButtonState.HOVER || state == ButtonState.PRESSED;
		// The outline takes the outer pixel, and the bevel is inset one pixel inside it.
		outline(graphics, x, y, right, bottom, lit ? WHITE : DARK_BORDER);
		final int ix = x + 1;
		final int iy = y + 1;
		final int ir = right - 1;
		final int ib = bottom - 1;
		switch (state) {
			case NORMAL -> bevel(graphics, ix, iy, ir, ib, 0xFFFEFEFE, 0xFFF7F7F7, 0xFFC0BFC0, 0xFFF7F7F7, FACE, 0xFF656465, 0xFFC0BFC0, 0xFF656465, 0xFF595759);
			case HOVER -> bevel(graphics, ix, iy, ir, ib, 0xFF17CD07, 0xFF17CD07, 0xFF218306, 0xFF17CD07, 0xFF218306, 0xFF004E00, 0xFF218306, 0xFF004E00, 0xFF004E00);
			case PRESSED -> bevel(graphics, ix, iy, ir, ib, 0xFF004E00, 0xFF004E00, 0xFF218306, 0xFF004E00, 0xFF218306, 0xFF17CD07, 0xFF218306, 0xFF17CD07, 0xFF17CD07);
			case CHECKED -> bevel(graphics, ix, iy, ir, ib, 0xFF504E50, 0xFF5B5A5B, 0xFFADACAD, 0xFF5B5A5B, 0xFF8B8B8B, 0xFFDFDFDF, 0xFFADACAD, 0xFFDFDFDF, 0xFFE5E5E5);
			case DISABLED -> graphics.fill(ix, iy, ir, ib, 0xFF757575);
		}
	}

	/** Hover and pressed whiten the label; checked buttons use the near-black checked color. */
	public static int buttonText(final ButtonState state) {
		return switch (state) {
			case HOVER, PRESSED -> 0xFFFFFFFF;
			case CHECKED -> CHECKED_TEXT;
			// Covers NORMAL and DISABLED.
			default -> BUTTON_TEXT;
		};
	}

	/** A scroll groove with a bevelled handle; the handle's face is skipped when it is shorter than four pixels. */
	public static void scrollBar(final GuiGraphicsExtractor graphics, final int x, final int y, final int height, final int handleTop, final int handleHeight) {
		// The groove is five pixels wide, the same as SCROLL_BAR, and the handle fills its whole
		// width.
		graphics.fill(x, y, x + 5, y + height, 0xFF434343);
		final int right = x + 5;
		final int bottom = handleTop + handleHeight;
		outline(graphics, x, handleTop, right, bottom, 0xFF131311);
		// Under four pixels the face, top highlight and bottom shade would overlap, so only the
		// outline is drawn.
		if (handleHeight < 4) return;
		graphics.fill(x + 1, handleTop + 1, right - 1, bottom - 1, FACE);
		graphics.fill(x + 1, handleTop + 1, right - 1, handleTop + 2, WHITE);
		graphics.fill(x + 1, bottom - 2, right - 1, bottom - 1, 0xFF717171);
	}

	/** A five-pixel X, inset five pixels from the glyph's corner. */
	public static void closeGlyph(final GuiGraphicsExtractor graphics, final int x, final int y, final int color) {
		final int startX = x + 5;
		final int startY = y + 5;
		// Two diagonals of five pixels cross at the middle pixel, which both draw.
		for (int i = 0; i < 5; i++) {
			graphics.fill(startX + i, startY + i, startX + i + 1, startY + i + 1, color);
			graphics.fill(startX + 4 - i, startY + i, startX + 5 - i, startY + i + 1, color);
		}
	}

	/** An indeterminate loading bar: a ten-pixel segment sweeps across a thirty-pixel track once a second. */
	public static void loading(final GuiGraphicsExtractor graphics, final int x, final int y, final long millis) {
		graphics.fill(x, y, x + 30, y + 4, HOLE_EDGE);
		// One pixel every 25 ms over a 40-step cycle gives one sweep per second. The head runs
		// from -10 to 29, so the segment slides in from the left and out past the right. At 500 ms
		// the head is 10 and pixels 10 to 20 are lit; at 0 ms the head is -10 and nothing is
		// drawn.
		final int head = (int) (millis / 25 % 40) - 10;
		// Clip the ten-pixel segment to the thirty-pixel track; while it is wholly off the track,
		// from is not below to and the fill is skipped.
		final int from = Math.max(0, head);
		final int to = Math.min(30, head + 10);
		if (to > from) graphics.fill(x + from, y + 1, x + to, y + 3, 0xFF3C8527);
	}

	/** A text field frame, outlined white when focused, with a darker top line and a lighter bottom line, all faded by alpha. */
	public static void editBox(final GuiGraphicsExtractor graphics,
			final int x, final int y,
			final int width, final int height,
			final boolean hot, final float alpha
	) {
		final int right = x + width;
		final int bottom = y + height;
		// Every color here is multiplied by alpha, so an alpha of 0 draws nothing visible.
		outline(graphics, x, y, right, bottom, ARGB.multiplyAlpha(hot ? WHITE : OUTLINE, alpha));
		graphics.fill(x + 1, y + 1, right - 1, bottom - 1, ARGB.multiplyAlpha(0xFF5E5E5E, alpha));
		graphics.fill(x + 1, y + 1, right - 1, y + 2, ARGB.multiplyAlpha(0xFF464446, alpha));
		graphics.fill(x + 1, bottom - 2, right - 1, bottom - 1, ARGB.multiplyAlpha(0xFFB2B2B2, alpha));
	}

	/**
	 * The slider track: an outlined box filled up to {@code progressX}, with evenly spread ticks when it has more than
	 * one step, and a gray wash over it when disabled.
	 */
	public static void sliderBar(final GuiGraphicsExtractor graphics,
			final int x, final int y,
			final int width, final int height,
			final int progressX, final boolean hot,
			final boolean enabled, final int steps
	) {
		final int right = x + width;
		final int bottom = y + height;
		outline(graphics, x, y, right, bottom, hot ? WHITE : OUTLINE);
		// Clamp the progress edge inside the outline; a progressX left of x + 1 leaves the front
		// fill empty.
		final int fill = Math.max(x + 1, Math.min(right - 1, progressX));
		final int back = hot ? 0xFF037300 : 0xFF404040;
		final int front = hot ? 0xFF4E8836 : 0xFF808080;
		graphics.fill(x + 1, y + 1, right - 1, bottom - 1, back);
		graphics.fill(x + 1, y + 1, fill, bottom - 1, front);
		// Spread the ordinal ticks evenly across the track, darkened where the progress has passed them.
		if (steps > 1) {
			final int span = width - 2;
			// Centers the six-pixel tick vertically, e.g. a 16-high track gives a top offset of 5.
			final int tickTop = y + (height - 6) / 2;
			final int past = hot ? 0xFF025F00 : 0xFF404040;
			final int ahead = hot ? 0xFF036A00 : 0xFF808080;
			for (int i = 0; i < steps; i++) {
				// The float cast keeps the division from truncating. The last tick starts at span
				// - 2 so its two-pixel width ends at right - 1, inside the outline. For width 100
				// and 5 steps the tick offsets are 1, 25, 49, 73 and 97.
				final int tickX = x + 1 + Math.round((float) (i * (span - 2)) / (steps - 1));
				graphics.fill(tickX, tickTop, tickX + 2, tickTop + 6, tickX < fill ? past : ahead);
			}
		}
		// Drawn last so the wash also covers the outline and ticks.
		if (!enabled) graphics.fill(x, y, right, bottom, 0x806B6B6B);
	}

	/** The slider's grab handle: a gray bevel, green while hot, and a flat gray block when disabled. */
	public static void sliderHandle(final GuiGraphicsExtractor graphics, final int x, final int y, final boolean hot, final boolean enabled) {
		// Ten by sixteen, equal to SLIDER_HANDLE and SLIDER_HEIGHT; the size here is fixed, so
		// changing those constants does not resize the handle.
		final int right = x + 10;
		final int bottom = y + 16;
		if (!enabled) {
			graphics.fill(x, y, right, bottom, DARK_BORDER);
			graphics.fill(x + 1, y + 1, right - 1, bottom - 1, 0xFF757575);
			return;
		}
		outline(graphics, x, y, right, bottom, hot ? WHITE : DARK_BORDER);
		final int light = hot ? 0xFF37D61E : WHITE;
		final int face = hot ? 0xFF43A01C : FACE;
		final int dark = hot ? 0xFF037300 : 0xFF585658;
		bevel(graphics, x + 1, y + 1, right - 1, bottom - 1, light, light, face, light, face, dark, face, dark, dark);
	}

	/**
	 * An on/off switch: a track showing a bar when on and a ring when off, and a ten-by-sixteen knob at the matching
	 * end, green while hot and faded when disabled.
	 */
	public static void toggleSwitch(final GuiGraphicsExtractor graphics, final int x, final int y, final boolean on, final boolean hot, final boolean enabled) {
		// Disabled halves every color's alpha, and hover only lights the switch while it is
		// enabled.
		final float a = enabled ? 1 : 0.5f;
		final boolean lit = hot && enabled;
		final int outline = ARGB.multiplyAlpha(lit ? WHITE : OUTLINE, a);
		final int light = ARGB.multiplyAlpha(lit ? 0xFF37D61E : WHITE, a);
		final int face = ARGB.multiplyAlpha(lit ? 0xFF43A01C : FACE, a);
		final int dark = ARGB.multiplyAlpha(lit ? 0xFF037300 : 0xFF585658, a);
		final int trackFill = ARGB.multiplyAlpha(on ? (lit ? 0xFF4E8836 : 0xFF7F7F7F) : (lit ? 0xFF025F00 : 0xFF404040), a);
		final int mark = ARGB.multiplyAlpha(on ? (lit ? 0xFF036A00 : 0xFF404040) : (lit ? 0xFFAFD9B0 : 0xFFADADAD), a);

		// The knob is ten wide, so at x + 20 it ends at x + 30, the switch's full width.
		final int handleX = on ? x + 20 : x;
		final int socketX = on ? x + 4 : x + 9;

		// The track sits under the knob's end of the switch: x + 4 to x + 21 when on, x + 9 to x +
		// 26 when off. The knob is drawn after it so the overlap shows the knob.
		outline(graphics, socketX, y + 2, socketX + 17, y + 14, outline);
		graphics.fill(socketX + 1, y + 3, socketX + 16, y + 13, trackFill);
		if (on) {
			graphics.fill(x + 14, y + 5, x + 16, y + 11, mark);
		} else {
			graphics.fill(x + 15, y + 5, x + 19, y + 6, mark);
			graphics.fill(x + 15, y + 10, x + 19, y + 11, mark);
			graphics.fill(x + 14, y + 6, x + 15, y + 10, mark);
			graphics.fill(x + 19, y + 6, x + 20, y + 10, mark);
		}

		outline(graphics, handleX, y, handleX + 10, y + 16, outline);
		graphics.fill(handleX + 1, y + 1, handleX + 9, y + 15, face);
		graphics.fill(handleX + 1, y + 1, handleX + 8, y + 2, light);
		graphics.fill(handleX + 1, y + 2, handleX + 2, y + 14, light);
		graphics.fill(handleX + 8, y + 2, handleX + 9, y + 15, dark);
		graphics.fill(handleX + 2, y + 14, handleX + 8, y + 15, dark);
	}

	/** A radio button; when selected, a light bevelled dot fills its middle. */
	public static void radio(final GuiGraphicsExtractor graphics, final int x, final int y, final boolean on, final boolean hot) {
		// Ten pixels square, the same as MARK.
		outline(graphics, x, y, x + 10, y + 10, hot ? WHITE : OUTLINE);
		graphics.fill(x + 1, y + 1, x + 9, y + 9, on && hot ? 0xFF403F40 : 0xFF585658);
		if (!on) return;
		bevel(graphics, x + 2, y + 2, x + 8, y + 8, 0xFFC2C2C2, WHITE, WHITE, 0xFF8B8B8B, 0xFFC2C2C2, WHITE, 0xFF8B8B8B, 0xFF8B8B8B, 0xFFC2C2C2);
	}

	/** A checkbox with a pixel tick; a checked box that is not hovered turns solid white. */
	public static void checkbox(final GuiGraphicsExtractor graphics, final int x, final int y, final boolean on, final boolean hot) {
		// A checked box that is not hovered has no outline; its tick is drawn dark over the white.
		if (on && !hot) graphics.fill(x, y, x + 10, y + 10, WHITE);
		else {
			outline(graphics, x, y, x + 10, y + 10, hot ? WHITE : OUTLINE);
			graphics.fill(x + 1, y + 1, x + 9, y + 9, 0xFF585658);
		}
		if (!on) return;
		final int mark = hot ? WHITE : 0xFF403F40;
		// The tick's pixels as x, y offsets inside the box.
		final int[][] pixels = {{8, 2}, {7, 3}, {6, 4}, {1, 5}, {5, 5}, {2, 6}, {4, 6}, {3, 7}};
		for (final int[] p : pixels) graphics.fill(x + p[0], y + p[1], x + p[0] + 1, y + p[1] + 1, mark);
	}

	/** A list's inset background: a black outline around a gray face, dark on the top and left and light on the bottom and right. */
	public static void listBackground(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
		final int right = x + width;
		final int bottom = y + height;
		outline(graphics, x, y, right, bottom, OUTLINE);
		bevel(graphics, x + 1, y + 1, right - 1, bottom - 1, 0xFF4E4C4E, 0xFF4E4C4E, 0xFF989898, 0xFF4E4C4E, 0xFF757575, 0xFFE3E3E3, 0xFF989898, 0xFFE3E3E3, 0xFFE3E3E3);
	}

	/** A downward chevron, eight pixels wide and four tall. */
	public static void chevron(final GuiGraphicsExtractor graphics, final int x, final int y, final int color) {
		// Row d runs from d to 8 - d, narrowing from eight pixels to two. The glyph starts two
		// rows down, on rows y + 2 to y + 5.
		for (int d = 0; d < 4; d++) graphics.fill(x + d, y + 2 + d, x + 8 - d, y + 3 + d, color);
	}

	/** A small lightbulb icon: outlined glass, brighter when hot, with a highlight and filament over a striped base. */
	public static void infobulb(final GuiGraphicsExtractor graphics, final int x, final int y, final boolean hot) {
		final int bulb = hot ? 0xFFFFFDD6 : 0xFFFFFCB1;
		final int outline = OUTLINE;
		final int highlight = 0xFFE8E57D;
		final int darkShade = 0xFF2E58DA;
		// Seven wide and eleven tall, equal to BULB_WIDTH and BULB_HEIGHT.
		graphics.fill(x + 1, y, x + 6, y + 1, outline);
		graphics.fill(x, y + 1, x + 1, y + 6, outline);
		graphics.fill(x + 6, y + 1, x + 7, y + 6, outline);
		graphics.fill(x + 1, y + 1, x + 6, y + 6, bulb);
		graphics.fill(x + 1, y + 1, x + 2, y + 6, highlight);
		graphics.fill(x + 3, y + 2, x + 4, y + 5, darkShade);

		graphics.fill(x + 1, y + 6, x + 2, y + 7, outline);
		graphics.fill(x + 5, y + 6, x + 6, y + 7, outline);
		graphics.fill(x + 2, y + 6, x + 5, y + 7, bulb);

		graphics.fill(x + 1, y + 7, x + 2, y + 10, outline);
		graphics.fill(x + 5, y + 7, x + 6, y + 10, outline);
		graphics.fill(x + 2, y + 7, x + 5, y + 8, 0xFF81807E);
		graphics.fill(x + 2, y + 8, x + 5, y + 9, 0xFF999896);
		graphics.fill(x + 2, y + 9, x + 5, y + 10, 0xFF81807E);
		graphics.fill(x + 2, y + 10, x + 5, y + 11, outline);
	}
}
