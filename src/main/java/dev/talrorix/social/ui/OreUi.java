package dev.talrorix.social.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Social-screen palette, beveled panels and sprites: squared corners, plain bevels, dense 1x1
 * pixel grids. Everything here is drawn straight into the gui graphics as fills.
 */
final class OreUi {

    private OreUi() {
    }

    // -- colours
    static final int OUTLINE = 0xFF1E1E1F;
    static final int PANEL = 0xFF313233;
    static final int CARD = 0xFF48494A;     // list item
    static final int CARD_HOVER = 0xFF58585A;
    static final int BEVEL_LIGHT = 0xFF5A5B5C;  // top and left
    static final int BEVEL_LIGHT_HOVER = 0xFF6A6B6C;
    static final int BEVEL_DARK = 0xFF323334;   // bottom and right
    static final int BEVEL_DARK_HOVER = 0xFF424344;
    static final int TEXT = 0xFFFFFFFF;
    static final int TEXT_SECONDARY = 0xFFD0D1D4;
    static final int TEXT_PLACEHOLDER = 0xFFB1B2B5;
    static final int TEXT_DARK = 0xFF1E1E1F;
    static final int TEXT_DISABLED = 0xFF8C8D90;
    // Status fills.
    static final int JOINABLE_FILL = 0xFF3C8527;
    static final int ONLINE_FILL = 0xFFA0E081;
    static final int OFFLINE_FILL = 0xFFD0D1D4;
    static final int REALMS_FILL = 0xFF8C50C8;
    static final int REALM_FULL = 0xFFFFD83E;
    static final int GREEN = 0xFF6CC349;
    static final int WHITE = 0xFFFFFFFF;
    static final int FULL = 0xFFFF8080;
    static final int FOCUS = 0xFFFFFFFF;
    // The scrollbar, 6 wide and pixel-drawn like the rest of the kit: a narrow track the same hue
    // as a hovered card, and a bevelled black-framed thumb.
    static final int SCROLL_FRAME = 0xFF000000;
    static final int SCROLL_THUMB = 0xFFE6E8EB;
    static final int SCROLL_THUMB_LEFT = 0xFFF5F6F7;
    static final int SCROLL_THUMB_RIGHT = 0xFFF0F1F3;
    static final int SCROLL_TRACK = CARD_HOVER;

    /** A squared, beveled card (list item), lighter while hovered. */
    static void card(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h, final boolean hovered) {
        g.fill(x, y, x + w, y + h, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? BEVEL_LIGHT_HOVER : BEVEL_LIGHT);
        g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, hovered ? BEVEL_DARK_HOVER : BEVEL_DARK);
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 1, hovered ? BEVEL_DARK_HOVER : BEVEL_DARK);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, hovered ? CARD_HOVER : CARD);
    }

    /** A focus ring around a field, sitting just outside it. */
    static void focusRing(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h) {
        // One pixel larger on every side, so the ring never covers the field's own border.
        g.outline(x - 1, y - 1, w + 2, h + 2, FOCUS);
    }

    /**
     * A section header, MC-tab style: an outlined tab x..x+tabWidth wide and 15 tall, with a lower
     * strip running on to x+w. (x, y) is the label's top-left; w is the full width. {@code fill}
     * is the interior, always flat.
     */
    static void sectionLabel(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int tabWidth, final int fill) {
        // The tab, then the strip to its right.
        g.fill(x, y, x + tabWidth, y + 15, OUTLINE);
        g.fill(x + 1, y + 1, x + tabWidth - 1, y + 14, fill);
        // The strip starts on the tab's right outline column, and its fill then clears that column
        // from y+11 to y+14. That opens the tab into the strip, so it must come after the tab.
        g.fill(x + tabWidth - 1, y + 10, x + w, y + 15, OUTLINE);
        g.fill(x + tabWidth - 1, y + 11, x + w - 1, y + 14, fill);
    }

    // -- sprites: dense 1x1 grids, D=outline, W=the given colour, G=green; everything else transparent
    private static final String[] DOT = {
        "DWWWWD",
        "WGGGGW",
        "WGGGGW",
        "WGGGGW",
        "WGGGGW",
        "DWWWWD",
    };

    private static final String[] HEART = {
        "DWWDWWD",
        "WGGWGGW",
        "WGGGGGW",
        "WGGGGGW",
        "DWGGGWD",
        ".DWGWD.",
        "..DWD..",
    };

    // An unfilled triangle pointing right, drawn in the given colour.
    private static final String[] TRIANGLE = {
        "WW.....",
        "W.W....",
        "W..W...",
        "W...W..",
        "W....WW",
        "W....WW",
        "W...W..",
        "W..W...",
        "W.W....",
        "WW.....",
    };

    static void dot(final GuiGraphicsExtractor g, final int x, final int y) {
        grid(g, DOT, x, y, WHITE);
    }

    static void heart(final GuiGraphicsExtractor g, final int x, final int y) {
        grid(g, HEART, x, y, WHITE);
    }

    /**
     * The parameter is the colour for the 'W' cells.
     */
    static void triangle(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
        grid(g, TRIANGLE, x, y, color);
    }

    /**
     * A 6-wide scrollbar, drawn directly: a narrow track across {@code [top, bottom)} and a
     * bevelled thumb starting at y {@code thumbTop}, {@code thumbHeight} long, clamped to the
     * track's bottom. Callers hide it by not calling.
     */
    static void scrollbar(final GuiGraphicsExtractor g, final int x, final int top, final int bottom, final int thumbTop, final int thumbHeight) {
        // A 2-wide track centred in the 6 columns. The thumb is drawn after it, so the thumb
        // covers it.
        g.fill(x + 2, top, x + 4, bottom, SCROLL_TRACK);
        // The thumb never extends past the track. When thumbTop+thumbHeight reaches the bottom,
        // the thumb is cut short there.
        final int thumbBottom = Math.min(bottom, thumbTop + thumbHeight);
        g.fill(x, thumbTop, x + 6, thumbBottom, SCROLL_FRAME);
        g.fill(x + 1, thumbTop + 1, x + 5, thumbBottom - 1, SCROLL_THUMB);
        g.fill(x + 1, thumbTop + 1, x + 2, thumbBottom - 1, SCROLL_THUMB_LEFT);
        g.fill(x + 4, thumbTop + 1, x + 5, thumbBottom - 1, SCROLL_THUMB_RIGHT);
    }

    /**
     * Only D, W and G cells are painted; any other character is skipped. Colour 0 also means
     * "skip", so a W colour of 0 leaves those cells unpainted.
     */
    private static void grid(final GuiGraphicsExtractor g, final String[] rows, final int x, final int y, final int white) {
        for (int row = 0; row < rows.length; row++) {
            final String line = rows[row];
            for (int col = 0; col < line.length(); col++) {
                final int color = switch (line.charAt(col)) {
                    case 'D' -> OUTLINE;
                    case 'W' -> white;
                    case 'G' -> GREEN;
                    default -> 0;
                };
                if (color != 0) {
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }
}
