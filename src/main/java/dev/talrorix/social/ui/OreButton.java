package dev.talrorix.social.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

// A button painted in flat colours: a dark outline, a face with a highlight
// row and a depth band, and a grey look when inactive. Clicks, tooltips and
// narration come from Button; the label is one line.
final class OreButton extends Button {

  static final int HEIGHT = 22;

  // The depth band's height above the bottom outline.
  private static final int DEPTH = 2;

  // Face colours, top to bottom: highlight row, face, lower face row, depth.
  private static final int[] PRIMARY = {0xFF639D52, 0xFF3C8527, 0xFF4F913C, 0xFF1D4D13};
  private static final int[] PRIMARY_HOVER = {0xFF75B75D, 0xFF52A535, 0xFF63AE49, 0xFF1D4D13};
  private static final int[] SECONDARY = {0xFFECEDEE, 0xFFD0D1D4, 0xFFE3E3E5, 0xFF58585A};
  private static final int[] SECONDARY_HOVER = {0xFFFBFBFD, 0xFFF4F6F9, 0xFFF8FAFB, 0xFF58585A};

  // Colours of an inactive button: outline, flat face and depth.
  private static final int DISABLED_OUTLINE = 0xFF8C8D90;
  private static final int DISABLED_FACE = 0xFFD0D1D4;
  private static final int DISABLED_DEPTH = 0xFFB1B2B5;
  // Label colours: light on primary, dark on secondary.
  private static final int LABEL_LIGHT = 0xFFFFFFFF;
  private static final int LABEL_DARK = 0xFF1E1E1F;

  enum Style {
    PRIMARY,
    SECONDARY,
  }

  private Style style = Style.SECONDARY;

  OreButton(int width, Component message, Button.OnPress onPress) {
    // Placed at 0,0 until the owner calls setPosition().
    super(0, 0, width, HEIGHT, message, onPress, DEFAULT_NARRATION);
  }

  void style(Style style) {
    this.style = style;
  }

  protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
    int x = getX();
    int top = getY();
    int right = x + getWidth();
    int bottom = top + getHeight();
    // Hover highlights only an active button.
    boolean hot = active && isHovered();
    int[] gradient =
        !active ? null : style == Style.PRIMARY ? (hot ? PRIMARY_HOVER : PRIMARY) : (hot ? SECONDARY_HOVER : SECONDARY);
    // With height 22, shade is top + 18. That gives: highlight row at top + 1, face from top + 2
    // to top + 18, lower face row at top + 18, depth band at top + 19 and top + 20, outline at top
    // + 21.
    int shade = bottom - DEPTH - 2;
    // The full rectangle is filled first. The inner fills, inset by 1, leave the outline as a 1 px
    // frame.
    graphics.fill(x, top, right, bottom, active ? LABEL_DARK : DISABLED_OUTLINE);
    if (gradient == null) {
      // Flat face and solid depth band.
      graphics.fill(x + 1, top + 1, right - 1, shade + 1, DISABLED_FACE);
      graphics.fill(x + 1, shade + 1, right - 1, bottom - 1, DISABLED_DEPTH);
    } else {
      graphics.fill(x + 1, top + 1, right - 1, top + 2, gradient[0]);
      graphics.fill(x + 1, top + 2, right - 1, shade, gradient[1]);
      graphics.fill(x + 1, shade, right - 1, shade + 1, gradient[2]);
      graphics.fill(x + 1, shade + 1, right - 1, bottom - 1, gradient[3]);
    }
    Font font = Minecraft.getInstance().font;
    // Leaves 4 px of padding on each side of the label.
    String label = fit(font, getMessage(), getWidth() - 8);
    int color = !active ? DISABLED_OUTLINE : (style == Style.PRIMARY ? LABEL_LIGHT : LABEL_DARK);
    graphics.text(
        font, label, x + (getWidth() - font.width(label)) / 2, top + 2 + (shade - top - 2 - 8) / 2, color, false);
    // The ring shows only when the last input came from the keyboard.
    if (isFocused() && Minecraft.getInstance().getLastInputType().isKeyboard()) {
      OreUi.focusRing(graphics, x, top, getWidth(), getHeight());
    }
  }

  // Cuts the label to the width, ending in dots when it doesn't fit.
  private static String fit(Font font, Component message, int width) {
    String text = message.getString();
    if (font.width(text) <= width) {
      return text;
    }
    String ellipsis = "...";
    // Clamped at 0, so a width smaller than the dots still yields just "...".
    return font.plainSubstrByWidth(text, Math.max(0, width - font.width(ellipsis))) + ellipsis;
  }
}
