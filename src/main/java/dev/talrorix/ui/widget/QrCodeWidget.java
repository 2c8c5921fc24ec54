package dev.talrorix.ui.widget;

import io.nayuki.qrcodegen.QrCode;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A square QR code for {@code text}, drawn as black modules on a white field that includes a
 * quiet zone, scaled by whole pixels to fit the widget.
 */
public final class QrCodeWidget extends AbstractWidget {
  /** The quiet zone, in modules, on every side. */
  private static final int QUIET_ZONE = 2;

  /**
   * Both colours are ARGB with full alpha.
   */
  private static final int DARK = 0xFF_00_00_00;
  private static final int LIGHT = 0xFF_FF_FF_FF;

  /** The encoded QR, at medium error correction. */
  private final QrCode code;

  public QrCodeWidget(int size, String text, Component narration) {
    super(0, 0, size, size, narration);
    code = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
    // Being inactive, the widget takes no clicks.
    active = false;
  }

  /** The code's edge length in modules, quiet zone included. */
  public int modules() {
    // Two modules of quiet zone on each side add 4; a 25-module code is 29.
    return code.size + QUIET_ZONE * 2;
  }

  /** Whether the module {@code (x, y)} is dark, in the code's own grid without the quiet zone. */
  public boolean dark(int x, int y) {
    return code.getModule(x, y);
  }

  @Override
  protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    // Whole-pixel scale, at least 1: 29 modules in 100 pixels gives scale 3, side 87, and 6 pixels
    // of margin on each side.
    int scale = Math.max(1, Math.min(getWidth(), getHeight()) / modules());
    int side = scale * modules();
    int left = getX() + (getWidth() - side) / 2;
    int top = getY() + (getHeight() - side) / 2;
    // The light field covers the whole quiet zone; only dark modules are filled in over it.
    graphics.fill(left, top, left + side, top + side, LIGHT);
    // The dark modules start after the quiet zone.
    int origin = QUIET_ZONE * scale;
    for (int y = 0; y < code.size; y++) {
      // x advances inside the loop, by one or past a whole run.
      for (int x = 0; x < code.size;) {
        if (!code.getModule(x, y)) {
          x++;
          continue;
        }
        // Runs of adjacent dark modules become one fill.
        int start = x;
        while (x < code.size && code.getModule(x, y)) x++;
        // x is one past the run, so it serves as the exclusive right edge.
        graphics.fill(left + origin + start * scale, top + origin + y * scale,
            left + origin + x * scale, top + origin + (y + 1) * scale, DARK);
      }
    }
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    output.add(NarratedElementType.TITLE, getMessage());
  }
}
