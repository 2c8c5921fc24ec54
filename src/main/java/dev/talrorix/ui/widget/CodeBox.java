package dev.talrorix.ui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

/**
 * The sign-in code, upscaled and with each character spaced apart, so it is read out rather
 * than parsed as a word. It is also a button that copies the code to the clipboard.
 */
public final class CodeBox extends AbstractButton {
  /**
   * Text is drawn 8 * SCALE = 16 pixels tall, which fits the 28-pixel box with 6 pixels above and
   * below.
   */
  private static final int SCALE = 2;
  private static final long COPIED_MS = 1500;

  /** The raw, unspaced code, which is what is copied to the clipboard. */
  private final String code;

  /** {@link Util#getMillis()} of the last copy, or {@code -COPIED_MS} if never. */
  private long copiedAt = -COPIED_MS;

  public CodeBox(int width, String code) {
    // The box is always 28 pixels tall, and that height is used to centre both the code and the
    // confirmation.
    super(0, 0, width, 28, Component.literal(code));
    this.code = code;
  }

  @Override
  public void onPress(InputWithModifiers input) {
    copy();
  }

  /** Copies the code and shows a short confirmation in place of it. */
  public void copy() {
    Minecraft.getInstance().keyboardHandler.setClipboard(code);
    // The code is hidden for COPIED_MS after this, 1.5 seconds.
    copiedAt = Util.getMillis();
  }

  @Override
  protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    Font font = Minecraft.getInstance().font;
    int border = isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF5A5A5A;
    graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), border);
    graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF101418);

    // copiedAt starts at -COPIED_MS, so this is false for any non-negative clock reading until the
    // first copy.
    if (Util.getMillis() - copiedAt < COPIED_MS) {
      Component label = Component.translatableWithFallback("talrorix.ui.login.copied", "Copied!");
      // A line is treated as 8 pixels tall, so in the 28-pixel box its top sits 10 pixels down.
      graphics.centeredText(font, label, getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, 0xFF55FF55);
      return;
    }

    String spaced = spaced(code);
    // The width is measured unscaled and then doubled to match the scale applied below; a width of
    // 50 becomes 100, which starts 50 pixels in on a 200-wide box.
    int textWidth = font.width(spaced) * SCALE;
    // Push and pop keep the scale from leaking into later drawing.
    graphics.pose().pushMatrix();
    // Translating before scaling keeps these offsets in screen pixels while the text is drawn at
    // 0, 0.
    graphics.pose().translate(
        getX() + (getWidth() - textWidth) / 2.0F,
        getY() + (getHeight() - 8 * SCALE) / 2.0F);
    graphics.pose().scale(SCALE, SCALE);
    graphics.text(font, spaced, 0, 0, 0xFFFFFFFF);
    graphics.pose().popMatrix();
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }

  @Override
  protected MutableComponent createNarrationMessage() {
    // split("") yields one string per character, so "AB3" is read as "A B 3".
    return Component.translatableWithFallback("talrorix.ui.login.code_narration",
        "Sign-in code %s. Press to copy.", String.join(" ", code.split("")));
  }

  /** Spaces a code out so each character reads as its own word, letter-for-letter. */
  static String spaced(String code) {
    // n characters need 2n - 1 slots. An empty code gives an empty string.
    StringBuilder out = new StringBuilder(code.length() * 2);
    for (int i = 0; i < code.length(); i++) {
      if (i > 0) out.append(' ');
      out.append(code.charAt(i));
    }
    return out.toString();
  }
}
