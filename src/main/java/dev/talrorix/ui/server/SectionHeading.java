/*
 * Draws a divider row for the server list: the title centred horizontally and vertically, with a
 * one-pixel translucent rule on each side, drawn only where it fits. The row keeps a fixed height,
 * never consumes clicks, joins nothing, narrates only its title, and matches other headings by
 * title identity.
 */
package dev.talrorix.ui.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The heading between the Servers tab's sections: a thin rule with the title centred on it.
 */
public final class SectionHeading extends ServerSelectionList.Entry implements FeaturedSection.Heading {
    public static final Component FEATURED =
            Component.translatableWithFallback("talrorix.ui.featured.title", "Featured Servers");
    public static final Component OWN =
            Component.translatableWithFallback("talrorix.ui.featured.own", "Your Servers");

    public static final int HEIGHT = 20;

    private static final int TITLE = 0xFFFFFFFF;
    private static final int RULE = 0x66FFFFFF;
    /**
     * Pixels left clear between each rule and the title text.
     */
    private static final int GAP = 6;

    private final Component title;

    public SectionHeading(final Component title) {
        this.title = title;
    }

    public Component title() {
        return title;
    }

    /** Our height, whatever the list asks. */
    @Override
    public void setHeight(final int height) {
        // Ignoring the requested height keeps every heading 20 pixels tall, so the centring below
        // always works from that height.
        super.setHeight(HEIGHT);
    }

    @Override
    public void extractContent(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final boolean hovered,
            final float partialTick) {
        final Font font = Minecraft.getInstance().font;
        final int width = font.width(title);
        final int textX = getContentXMiddle() - width / 2;
        // Centres the line in the row, then shifts it down one pixel. For example, with a height
        // of 20 and a 9-pixel line, the text starts at getY() + 6.
        final int textY = getY() + (getHeight() - font.lineHeight) / 2 + 1;

        graphics.text(font, title, textX, textY, TITLE);

        // Places the rule near the text's middle: with a 9-pixel line it sits 9/2 - 1 = 3 rows
        // below the text's top.
        final int ruleY = textY + font.lineHeight / 2 - 1;
        final int left = getContentX() + 2;
        final int right = getContentRight() - 2;
        // Each side's rule is skipped when the title leaves no room, so a very wide title gets no
        // rule instead of a reversed fill.
        if (textX - GAP > left) {
            graphics.fill(left, ruleY, textX - GAP, ruleY + 1, RULE);
        }
        if (textX + width + GAP < right) {
            graphics.fill(textX + width + GAP, ruleY, right, ruleY + 1, RULE);
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Clicks are never consumed here: unlike a server row there is no join arrow and no
        // double-click join.
        return false;
    }

    /** A heading is a label, not a server: it joins nothing. */
    public void join() {}

    /** The title is all there is to read out. */
    @Override
    public Component getNarration() {
        return title;
    }

    @Override
    protected boolean matches(final ServerSelectionList.Entry other) {
        // Titles are compared by reference, so only headings built with the same Component
        // instance, such as the FEATURED or OWN constant, match.
        return other instanceof final SectionHeading heading && heading.title == title;
    }
}
