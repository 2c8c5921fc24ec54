package dev.talrorix.translate.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A Bedrock form in one of its three shapes: simple, modal or custom.
 */
public sealed interface Form {

	Component title();

	/**
	 * A Bedrock simple form with every element in order. Non-button elements (headers, labels,
	 * dividers) are kept alongside the buttons.
	 */
	record Simple(Component title, Component content, List<SimpleElement> elements) implements Form {

		public Simple {
			// Immutable copy. List.copyOf throws on a null list or null elements.
			elements = List.copyOf(elements);
		}

		/**
		 * Counts Buttons only, so a button's position among buttons differs from its index in
		 * elements whenever headers, labels or dividers come before it.
		 */
		public int buttonCount() {
			int count = 0;
			for (SimpleElement element : this.elements) {
				if (element instanceof Button) {
					count++;
				}
			}
			return count;
		}
	}

	/** A Bedrock modal form: message plus two buttons. */
	record Modal(Component title, Component content, Component button1, Component button2) implements Form {
	}

	/**
	 * A Bedrock custom form: typed controls in order.
	 *
	 * @param submit the submit-button label when the form carries one, otherwise null
	 */
	record Custom(Component title, List<Element> elements, @Nullable FormImage icon, @Nullable Component submit) implements Form {

		public Custom {
			elements = List.copyOf(elements);
		}
	}

	/** Elements a Bedrock simple form can carry. */
	sealed interface SimpleElement permits Button, Header, Label, Divider {
	}

	/** Elements a Bedrock custom form can carry. */
	sealed interface Element permits Header, Label, Divider, Input, Toggle, Dropdown, Slider, StepSlider, MultiSelect {

		/**
		 * Presentation-only elements override this to true.
		 */
		default boolean readOnly() {
			return false;
		}

		/**
		 * Records with an enabled component supply their own accessor. Dropdown and MultiSelect
		 * keep this default.
		 */
		default boolean enabled() {
			return true;
		}
	}

	/** A simple-form button. */
	record Button(Component text, @Nullable FormImage image) implements SimpleElement {
	}

	/** Presentation-only. */
	record Header(Component text) implements SimpleElement, Element {

		@Override
		public boolean readOnly() {
			return true;
		}
	}

	/** Presentation-only. */
	record Label(Component text) implements SimpleElement, Element {

		@Override
		public boolean readOnly() {
			return true;
		}
	}

	/** Presentation-only. */
	record Divider() implements SimpleElement, Element {

		@Override
		public boolean readOnly() {
			return true;
		}
	}

	record Input(Component text, Component placeholder, String defaultValue, @Nullable Component tooltip, boolean enabled) implements Element {

		/**
		 * Convenience constructor; the control is enabled.
		 */
		public Input(Component text, Component placeholder, String defaultValue, @Nullable Component tooltip) {
			this(text, placeholder, defaultValue, tooltip, true);
		}
	}

	record Toggle(Component text, boolean defaultValue, @Nullable Component tooltip, boolean enabled) implements Element {

		public Toggle(Component text, boolean defaultValue, @Nullable Component tooltip) {
			this(text, defaultValue, tooltip, true);
		}
	}

	record Dropdown(Component text, List<Component> options, int defaultIndex, @Nullable Component tooltip) implements Element {

		public Dropdown {
			options = List.copyOf(options);
		}
	}

	/**
	 * A slider over {@code min}..{@code max} in {@code step} increments. Index and value arithmetic
	 * is done with {@link BigDecimal}, and the last index is capped at {@link #MAX_INDEX}; the snap /
	 * nearest-index helpers clamp so an out-of-range value lands on the first or last step.
	 */
	record Slider(Component text, BigDecimal min, BigDecimal max, BigDecimal step, BigDecimal defaultValue, @Nullable Component tooltip, boolean enabled)
			implements Element {

		/** Cap on a slider's last index. */
		private static final long MAX_INDEX = 1_000_000_000L;

		public Slider(Component text, BigDecimal min, BigDecimal max, BigDecimal step, BigDecimal defaultValue, @Nullable Component tooltip) {
			this(text, min, max, step, defaultValue, tooltip, true);
		}

		/** The largest index (count - 1), computed exactly; 0 for a degenerate (empty/negative) range. */
		public long lastIndex() {
			// An empty or inverted range, or a non-positive step, gives a single position at min.
			if (this.max.compareTo(this.min) <= 0 || this.step.signum() <= 0) {
				return 0L;
			}
			// FLOOR drops a partial last step: with min 0, max 10 and step 3, 10/3 = 3.33 floors
			// to 3, giving values 0, 3, 6, 9. So 10 is unreachable.
			BigDecimal count = this.max.subtract(this.min).divide(this.step, 0, RoundingMode.FLOOR);
			// Compared as BigDecimal before longValue so a huge count cannot overflow. With min 0,
			// max 1 and step 1e-12 the count of 1e12 is capped at 1e9.
			return count.compareTo(BigDecimal.valueOf(MAX_INDEX)) >= 0 ? MAX_INDEX : count.longValue();
		}

		/** The value at a zero-based step index, clamped to the slider's range. */
		public BigDecimal valueAt(long index) {
			// Clamps into 0..lastIndex, so negative or oversized indices land on min or the last
			// step.
			long clamped = Math.max(0L, Math.min(lastIndex(), index));
			return this.min.add(this.step.multiply(BigDecimal.valueOf(clamped)));
		}

		/** The nearest step index for a value, clamped to the slider's range. */
		public long nearestIndex(BigDecimal value) {
			if (this.step.signum() <= 0) {
				return 0L;
			}
			// HALF_UP: with min 0 and step 3, a value of 4.5 gives 1.5, which rounds to index 2
			// (value 6).
			BigDecimal steps = value.subtract(this.min).divide(this.step, 0, RoundingMode.HALF_UP);
			// Values at or below min, including negative step counts, map to index 0.
			if (steps.signum() <= 0) {
				return 0L;
			}
			long last = lastIndex();
			// Compared as BigDecimal before longValue so a far out-of-range value cannot overflow.
			return steps.compareTo(BigDecimal.valueOf(last)) >= 0 ? last : steps.longValue();
		}

		/** The nearest representable value for a (possibly off-step or out-of-range) value. */
		public BigDecimal snap(BigDecimal value) {
			// With min 0, max 10 and step 3, snap(10) rounds 3.33 to index 3 and returns 9.
			return valueAt(nearestIndex(value));
		}
	}

	record StepSlider(Component text, List<Component> steps, int defaultIndex, @Nullable Component tooltip, boolean enabled)
			implements Element {

		public StepSlider {
			steps = List.copyOf(steps);
		}

		public StepSlider(Component text, List<Component> steps, int defaultIndex, @Nullable Component tooltip) {
			this(text, steps, defaultIndex, tooltip, true);
		}
	}

	/**
	 * List.copyOf also rejects null entries in defaults.
	 */
	record MultiSelect(Component text, List<Component> options, List<Integer> defaults, @Nullable Component tooltip) implements Element {

		public MultiSelect {
			options = List.copyOf(options);
			defaults = List.copyOf(defaults);
		}
	}
}
