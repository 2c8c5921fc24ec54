/*
 * Builds the response strings sent back for forms: a button index, a bare true or false, or a JSON
 * array for a custom form. custom walks the form's elements and their values in order. It swaps in
 * defaults for disabled elements and values of the wrong type, and clamps or filters the rest so
 * each entry fits its element. indices, capInput, number and decimal do the per-type shaping, and
 * defaults yields the same per-element fallbacks as a list. The class holds no state, and its Gson
 * instance is used only to write JSON strings.
 */
package dev.talrorix.translate.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class FormResponses {
    /**
     * Limit in UTF-16 chars for input text; capInput cuts longer text to this length, or to one
     * fewer.
     */
    public static final int MAX_INPUT = 100;

    // JSON-string-escape helper only.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private FormResponses() {
    }

    /** Simple-form response: the clicked button index. */
    public static String simple(int buttonIndex) {
        return Integer.toString(buttonIndex);
    }

    /** ModalFormResponsePacket bare JSON true/false. */
    public static String modal(boolean firstButton) {
        return firstButton ? "true" : "false";
    }

    /**
     * Values pair with elements by position, and a count mismatch throws before any output is
     * built. A value of the wrong type falls back to the element's default rather than failing, so
     * a String given for a toggle yields the toggle's default boolean.
     */
    public static String custom(Form.Custom form, List<?> values) {
        List<Form.Element> elements = form.elements();
        if (values.size() != elements.size()) {
            throw new IllegalArgumentException("custom form has " + elements.size() + " elements but "
                    + values.size() + " values");
        }
        StringBuilder out = new StringBuilder(16 + elements.size() * 8).append('[');
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            // Disabled elements answer with their defaults; read-only elements serialize as JSON null.
            Form.Element element = elements.get(i);
            Object value = element.enabled() ? values.get(i) : defaultValue(element);
            if (element.readOnly()) {
                out.append("null");
            } else {
                switch (element) {
                    case Form.MultiSelect multi -> out.append(indices(
                            value instanceof List<?> list ? list : multi.defaults(), multi.options().size()));
                    case Form.Input input -> out.append(GSON.toJson(capInput(
                            value instanceof String s ? s : input.defaultValue())));
                    case Form.Toggle toggle -> out.append(value instanceof Boolean b ? b.booleanValue()
                            : toggle.defaultValue());
                    case Form.Dropdown dropdown -> out.append(value instanceof Integer n ? n.intValue()
                            : dropdown.defaultIndex());
                    case Form.StepSlider slider -> out.append(value instanceof Integer n ? n.intValue()
                            : slider.defaultIndex());
                    case Form.Slider slider -> {
                        // NaN or infinite numbers come back null and take the default; other
                        // values are clamped into [min, max], so 12.5 on a 0–10 slider writes 10.
                        BigDecimal number = value instanceof Number n ? decimal(n) : null;
                        out.append(number(number == null ? slider.defaultValue()
                                : number.max(slider.min()).min(slider.max())));
                    }
                    // Element types not matched above write null.
                    default -> out.append("null");
                }
            }
        }
        return out.append(']').toString();
    }

    /**
     * One value per element in form order, in the shapes custom accepts as values.
     */
    public static List<Object> defaults(Form.Custom form) {
        return form.elements().stream().map(FormResponses::defaultValue).toList();
    }

    private static Object defaultValue(Form.Element element) {
        return switch (element) {
            case Form.Input input -> capInput(input.defaultValue());
            case Form.Toggle toggle -> toggle.defaultValue();
            case Form.Dropdown dropdown -> dropdown.defaultIndex();
            case Form.StepSlider slider -> slider.defaultIndex();
            case Form.Slider slider -> slider.defaultValue();
            case Form.MultiSelect multi -> multi.defaults();
            default -> Boolean.FALSE; // placeholder only: read-only elements serialize as JSON null.
        };
    }

    /**
     * Only Integer entries in [0, size) are kept, with duplicates dropped, sorted ascending. A
     * comma goes before each number once the builder holds more than the opening bracket; with
     * nothing kept the result is [].
     */
    static String indices(List<?> ticked, int size) {
        StringBuilder out = new StringBuilder().append('[');
        ticked.stream()
                .filter(Integer.class::isInstance)
                .map(Integer.class::cast)
                .filter(i -> i >= 0 && i < size)
                .distinct()
                .sorted()
                .forEach(i -> out.append(out.length() > 1 ? "," : "").append(i));
        return out.append(']').toString();
    }

    public static String capInput(String text) {
        if (text.length() <= MAX_INPUT) {
            return text;
        }
        // If char 99 is a high surrogate, cutting at 100 would leave it without its pair, so the
        // cut moves back one char.
        int end = Character.isHighSurrogate(text.charAt(MAX_INPUT - 1)) ? MAX_INPUT - 1 : MAX_INPUT;
        return text.substring(0, end);
    }

    public static String number(BigDecimal value) {
        // Zero short-circuits to "0"; other values lose trailing zeros and print without an
        // exponent, e.g. 1.50 gives 1.5 and 1E+2 gives 100.
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Returns null for NaN or infinity, which custom treats as no value. Going through
     * Float.toString keeps the short spelling, so 0.1f becomes 0.1 rather than the longer exact
     * double.
     */
    static @Nullable BigDecimal decimal(Number number) {
        return switch (number) {
            case BigDecimal d -> d;
            // Float widens to a different double than its original decimal spelling.
            case Float f -> Float.isFinite(f) ? new BigDecimal(f.toString()) : null;
            case Double d -> Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
            case Integer i -> BigDecimal.valueOf(i);
            case Long l -> BigDecimal.valueOf(l);
            default -> {
                double d = number.doubleValue();
                yield Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
            }
        };
    }
}
