package dev.talrorix.ui.widget;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A slider over a whole number, labelled through a format of the value's own. It maps the
 * integer range onto the slider's {@code 0..1} and back itself, so its ends are exact.
 */
public final class IntSlider extends AbstractSliderButton {
  private final int min;
  private final int max;
  private final IntFunction<Component> label;
  private final IntConsumer setter;

  public IntSlider(int width, int min, int max, int value,
                   IntFunction<Component> label, IntConsumer setter) {
    // The start position is computed from the arguments because the fields are not set yet.
    super(0, 0, width, 20, Component.empty(), position(value, min, max));
    this.min = min;
    this.max = max;
    this.label = label;
    this.setter = setter;
    // Setting the message now fills in the empty label passed to super, once label exists.
    updateMessage();
  }

  /** The slider's own {@code 0..1} for {@code value} in {@code min..max}. */
  static double position(int value, int min, int max) {
    // An empty or reversed range gives 0 rather than dividing by zero; out-of-range values are
    // clamped.
    return max <= min ? 0.0 : (double) (Math.clamp(value, min, max) - min) / (max - min);
  }

  /** The integer {@code position} corresponds to across {@code min..max}, rounded to the nearest. */
  static int valueAt(double position, int min, int max) {
    // For 0..10, position 0.34 gives 3 and 0.35 gives 4.
    return min + (int) Math.round(Math.clamp(position, 0.0, 1.0) * (max - min));
  }

  /** The chosen value itself. */
  public int intValue() {
    return valueAt(value, min, max);
  }

  @Override
  protected void updateMessage() {
    setMessage(label.apply(intValue()));
  }

  @Override
  protected void applyValue() {
    setter.accept(intValue());
  }
}
