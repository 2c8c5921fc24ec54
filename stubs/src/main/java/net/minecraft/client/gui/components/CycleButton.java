// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final @Nullable TooltipSupplier<T> tooltipSupplier;
    private final boolean displayOnlyValue;
    private final OnValueChange<T> onValueChange;
    private T value;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> valueStringifier, @Nullable TooltipSupplier<T> tooltipSupplier,
            boolean displayOnlyValue, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.tooltipSupplier = tooltipSupplier;
        this.displayOnlyValue = displayOnlyValue;
        this.onValueChange = onValueChange;
        updateValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off, boolean initialValue) {
        return new Builder<Boolean>(value -> value ? on : off, initialValue).withValues(Boolean.TRUE, Boolean.FALSE);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        updateValue(value);
    }

    private void updateValue(T value) {
        this.value = value;
        this.index = Math.max(0, values.indexOf(value));
        Component shown = valueStringifier.apply(value);
        setMessage(displayOnlyValue ? shown : Component.translatable("options.generic_value", name, shown));
        if (tooltipSupplier != null) setTooltip(tooltipSupplier.apply(value));
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (values.isEmpty()) return;
        int step = input.hasShiftDown() ? -1 : 1;
        index = Math.floorMod(index + step, values.size());
        updateValue(values.get(index));
        onValueChange.onValueChange(this, value);
    }

    /**
     * Draws nothing here, unlike Minecraft, which renders the button with its message.
     */
    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> extends Function<T, @Nullable Tooltip> {
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();
        private @Nullable TooltipSupplier<T> tooltipSupplier;
        private boolean displayOnlyValue;

        private Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withTooltip(TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            List<T> all = new ArrayList<>(values);
            // With no values set, this stub cycles over the initial value alone, while Minecraft's
            // builder throws IllegalStateException for an empty value list.
            if (all.isEmpty()) all.add(initialValue);
            return new CycleButton<>(x, y, width, height, name, List.copyOf(all), initialValue, valueStringifier,
                    tooltipSupplier, displayOnlyValue, onValueChange);
        }
    }
}
