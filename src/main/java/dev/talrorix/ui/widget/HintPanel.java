package dev.talrorix.ui.widget;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A heading-and-body note drawn on the toast backdrop, with room for a button row at its foot.
 * It is part of a screen's layout, not a popup, so it takes no keyboard focus.
 */
public final class HintPanel extends AbstractWidget {
  /** The space between the panel's edge and its heading and body. */
  public static final int PADDING = 7;

  /** How far the text sits from the panel's left edge. */
  static final int TEXT_LEFT = 18;

  /**
   * The sprite is stretched to whatever size fit gives the panel.
   */
  private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("toast/system");

  private final Font font;
  private final Component heading;
  private final Component body;

  /** The body wrapped to the width {@link #fit} was last given. */
  private List<FormattedCharSequence> lines = List.of();

  /** The height of the button row in the panel's foot. */
  private int buttonRowHeight;

  public HintPanel(Font font, Component heading, Component body) {
    // The panel is 0 by 0 until fit is called. Heading and body are narrated together.
    super(0, 0, 0, 0, CommonComponents.joinForNarration(heading, body));
    this.font = font;
    this.heading = heading;
    this.body = body;
  }

  /**
   * Wraps the body to {@code width} and sizes the panel, padding for the button row that will
   * hang from its bottom.
   */
  public void fit(int width, int buttonRowHeight) {
    this.buttonRowHeight = buttonRowHeight;
    setWidth(width);
    // The wrap width leaves out the left inset and the right padding, so 200 wraps at 175.
    lines = font.split(body, width - TEXT_LEFT - PADDING);
    // This is top padding, heading, a 3-pixel gap, the body lines, a 4-pixel gap, the button row,
    // then padding less 2. With a line height of 9, two lines and a 20-pixel row, that is 66.
    setHeight(PADDING + font.lineHeight + 3 + lines.size() * font.lineHeight
        + 4 + buttonRowHeight + PADDING - 2);
  }

  /** The top of the button row in the panel's foot. */
  public int buttonRowY() {
    // The row ends 5 pixels above the bottom, matching the height set in fit; it is only
    // meaningful after fit.
    return getBottom() - PADDING + 2 - buttonRowHeight;
  }

  @Override
  protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, getX(), getY(), getWidth(), getHeight());
    int x = getX() + TEXT_LEFT;
    int y = getY() + PADDING;
    graphics.text(font, heading, x, y, 0xFFFFFF55);
    // This 3-pixel gap must match the one in fit's height.
    y += font.lineHeight + 3;
    for (FormattedCharSequence line : lines) {
      graphics.text(font, line, x, y, 0xFFFFFFFF);
      y += font.lineHeight;
    }
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Swallow clicks on the panel so they never reach what lies behind it.
    return visible && isMouseOver(event.x(), event.y());
  }

  @Override
  public @Nullable ComponentPath nextFocusPath(FocusNavigationEvent navigationEvent) {
    // Null keeps the panel out of keyboard focus navigation.
    return null;
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    output.add(NarratedElementType.TITLE, getMessage());
  }
}
