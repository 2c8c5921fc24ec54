package dev.talrorix.debug;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.talrorix.mixin.debug.AbstractSliderButtonAccessor;
import dev.talrorix.translate.form.screen.DropdownButton;
import dev.talrorix.translate.form.screen.MultiSelectOption;
import dev.talrorix.translate.form.screen.ToggleSwitch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;

import org.jspecify.annotations.Nullable;

/**
 * Screen helpers for the steering tasks: walking the widget tree, finding
 * controls by the words on them, focusing, scrolling and setting them, and
 * describing the current state of a screen.
 */
final class RigScreens {
    private RigScreens() {}

    /** One piece on a screen, with the containers that hold it, root first. */
    record Node(GuiEventListener widget, List<ContainerEventHandler> parents) {
        String label() { return RigScreens.label(widget); }

        /** The node's containers, innermost first. */
        ContainerEventHandler[] pathUp() {
            // Copies before reversing, so the record's own parents list is never reordered. When
            // it comes from walk it is an unmodifiable List.copyOf, which would throw if reversed
            // in place.
            var up = new ArrayList<>(parents);
            Collections.reverse(up);
            return up.toArray(ContainerEventHandler[]::new);
        }

        /** The innermost scroll area holding the node, if any. */
        @Nullable AbstractScrollArea scrollArea() {
            // Parents run root first, so scanning from the end finds the innermost scroll area.
            for (int i = parents.size() - 1; i >= 0; i--) {
                if (parents.get(i) instanceof AbstractScrollArea area) return area;
            }
            return null;
        }

        /**
         * The element to keep visible: the entry inside an enclosing list, when
         * there is one, because that is what scrolling has to get on screen;
         * otherwise the node itself.
         */
        @Nullable LayoutElement scrollTarget() {
            // Scans root first, so the outermost selection list decides. Its entry is the
            // container just below it, or the widget itself when the list is its direct parent. An
            // entry that is not a LayoutElement gives null, and scrollIntoView then does nothing.
            for (int i = 0; i < parents.size(); i++) {
                if (parents.get(i) instanceof AbstractSelectionList) {
                    var entry = i + 1 < parents.size() ? parents.get(i + 1) : widget;
                    return entry instanceof LayoutElement element ? element : null;
                }
            }
            return widget instanceof LayoutElement element ? element : null;
        }
    }

    /** Lists every listener under the root in tree order, each with its parent path. */
    static List<Node> walk(ContainerEventHandler root) {
        List<Node> out = new ArrayList<>();
        // The path starts with the root, so every node has at least one parent, and describe
        // reports depth 0 for the root's direct children.
        walk(root, new ArrayList<>(List.of(root)), out);
        return out;
    }

    private static void walk(ContainerEventHandler container,
                             List<ContainerEventHandler> path, List<Node> out) {
        // Iterates a snapshot of the children. List.copyOf also throws NullPointerException if the
        // children contain a null.
        for (GuiEventListener child : List.copyOf(container.children())) {
            out.add(new Node(child, List.copyOf(path)));
            // A container that lists itself as a child is not descended again.
            if (child instanceof ContainerEventHandler nested && child != container) {
                // The path list is shared across the whole walk: add before descending, remove
                // after returning. Each Node keeps its own copy taken just above.
                path.add(nested);
                walk(nested, path, out);
                path.removeLast();
            }
        }
    }

    // --- labels and lookups -----------------------------------------------

    static String label(GuiEventListener widget) {
        // List entries report their narration text as the label.
        if (widget instanceof ObjectSelectionList.Entry<?> entry) {
            return entry.getNarration().getString();
        }
        if (widget instanceof AbstractWidget w) return w.getMessage().getString();
        // Listeners that are neither list entries nor widgets have no words to match.
        return "";
    }

    static boolean isControl(GuiEventListener widget) {
        return widget instanceof AbstractButton
                || widget instanceof AbstractSliderButton
                || widget instanceof EditBox
                || widget instanceof MultiLineEditBox;
    }

    static boolean isShown(GuiEventListener widget) {
        // Listeners that are not AbstractWidgets have no visible flag and always count as shown.
        return !(widget instanceof AbstractWidget w) || w.visible;
    }

    /** Words as a label reads on a mod's screen: case and the info glyph aside. */
    private static String norm(String s) {
        return s.replace(" \u24d8", "").strip().toLowerCase(Locale.ROOT);
    }

    /** A cycle button's label is "Name: value"; this is the part before the last ": ". */
    private static String namePart(String message) {
        int colon = message.lastIndexOf(": ");
        // Uses the last ": ", so "Mode: Fast: On" gives "Mode: Fast". A ": " at index 0 leaves the
        // message whole.
        return colon > 0 ? message.substring(0, colon) : message;
    }

    /**
     * The control a player would touch for a label. A label that matches a
     * control directly wins; otherwise the first control after a matching
     * plain widget answers for it. Exact matches are tried before partial ones.
     */
    static @Nullable Node findControl(ContainerEventHandler root, String label) {
        List<Node> nodes = walk(root);
        String want = norm(label);
        // Runs both passes, direct controls and then label-followers, with exact matching before
        // either runs with partial matching. An exact label beside a control therefore beats a
        // control that only partly matches.
        for (Predicate<String> match : List.of(
                (Predicate<String>) s -> s.equals(want),
                (Predicate<String>) s -> s.contains(want))) {
            for (Node node : nodes) {
                if (!isShown(node.widget()) || !isControl(node.widget())) continue;
                String text = norm(node.label());
                // Also tries the part before ": ", so a cycle button showing "Difficulty: Hard"
                // matches "difficulty".
                if (match.test(text)
                        || match.test(norm(namePart(node.label())))) return node;
            }
            // No control carries the words: the nearest control after a label
            // that does owns them.
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (!isShown(node.widget()) || isControl(node.widget())) continue;
                // Only AbstractWidgets can act as the label for a control.
                if (!(node.widget() instanceof AbstractWidget)) continue;
                if (!match.test(norm(node.label()))) continue;
                // "After" means later in tree order, which may be inside a different container. If
                // no shown control follows, the next matching label is tried.
                for (int j = i + 1; j < nodes.size(); j++) {
                    if (isShown(nodes.get(j).widget()) && isControl(nodes.get(j).widget())) {
                        return nodes.get(j);
                    }
                }
            }
        }
        return null;
    }

    /** A label on any shown element, not only controls; exact matches first. */
    static @Nullable Node findAny(ContainerEventHandler root, String label) {
        List<Node> nodes = walk(root);
        String want = norm(label);
        for (Node node : nodes) {
            // Only LayoutElements are returned, so callers can always read a position from the
            // result.
            if (isShown(node.widget()) && node.widget() instanceof LayoutElement
                    && norm(node.label()).equals(want)) return node;
        }
        for (Node node : nodes) {
            if (isShown(node.widget()) && node.widget() instanceof LayoutElement
                    && norm(node.label()).contains(want)) return node;
        }
        return null;
    }

    static Node requireControl(Screen screen, String label) {
        Node node = findControl(screen, label);
        if (node == null) throw new RigCommand.RigError("no control labelled '" + label
                + "' on " + RigTasks.screenName(screen) + "; see `widgets`");
        return node;
    }

    static Node requireAny(Screen screen, String label) {
        Node node = findAny(screen, label);
        if (node == null) throw new RigCommand.RigError("nothing labelled '" + label
                + "' on " + RigTasks.screenName(screen) + "; see `widgets`");
        return node;
    }

    // --- doing what a player would ----------------------------------------

    /** Clears the screen's focus and focuses the node along its container path. */
    static void focus(Screen screen, Node node) {
        // Clears first, so the previously focused chain does not stay focused beside the new one.
        screen.clearFocus();
        ComponentPath.path(node.widget(), node.pathUp()).applyFocus(true);
    }

    /** Wheel clicks until the node's area shows it, bounded. Returns clicks made. */
    static int scrollIntoView(Screen screen, Node node) {
        AbstractScrollArea area = node.scrollArea();
        LayoutElement element = node.scrollTarget();
        if (area == null || element == null) return 0;
        // Scrolls at the area's centre so the wheel event lands inside the area.
        double x = area.getX() + area.getWidth() / 2.0;
        double y = area.getY() + area.getHeight() / 2.0;
        int clicks = 0;
        // The bound of 400 ends the loop for a target that never comes into view.
        while (clicks < 400) {
            int top = element.getY(), bottom = element.getY() + element.getHeight();
            double direction;
            // The view is checked before each click, so a target already in view returns 0. Above
            // the area's top gives 1, below its bottom gives -1.
            if (top < area.getY()) direction = 1;
            else if (bottom > area.getBottom()) direction = -1;
            else return clicks;
            double before = area.scrollAmount();
            screen.mouseScrolled(x, y, 0, direction);
            clicks++;
            // An unchanged scroll amount means the area is at its end or the event did not reach
            // it. More clicks would change nothing.
            if (area.scrollAmount() == before) return clicks;  // pinned: it can't reach
        }
        return clicks;
    }

    // --- setting a control -------------------------------------------------

    /** Sets a control as a player would, returning what the control now shows. */
    static String set(Screen screen, Node node, String value) {
        GuiEventListener widget = node.widget();
        // Edit boxes receive the raw value, keeping its spaces. Every other control matches the
        // stripped text.
        String want = value.strip();
        return switch (widget) {
            // Case order matters: AbstractButton must stay after the cases for its subclasses,
            // because Java rejects a case dominated by an earlier one.
            case EditBox box -> {
                focus(screen, node);
                box.setValue(value);
                yield "text='" + box.getValue() + "'";
            }
            case MultiLineEditBox box -> {
                focus(screen, node);
                box.setValue(value);
                yield "text='" + box.getValue() + "'";
            }
            case ToggleSwitch toggle -> {
                boolean target = bool(want);
                // Presses only when the state differs, so setting the current state is a no-op.
                // The result is read back after.
                if (toggle.value() != target) toggle.onPress(PRESS);
                yield "on=" + toggle.value();
            }
            case Checkbox box -> {
                boolean target = bool(want);
                if (box.selected() != target) box.onPress(PRESS);
                yield "checked=" + box.selected();
            }
            case CycleButton<?> cycle -> cycleTo(cycle, want);
            case DropdownButton dropdown -> {
                focus(screen, node);
                yield dropdownTo(dropdown, want);
            }
            case AbstractSliderButton slider -> sliderTo(slider, want);
            case AbstractButton button -> {
                // Any other button can only be pressed; "press" is matched ignoring case.
                if (!want.equalsIgnoreCase("press"))
                        throw new RigCommand.RigError(button.getClass().getSimpleName()
                                + " only takes 'press'");
                button.onPress(PRESS);
                yield "pressed";
            }
            default -> throw new RigCommand.RigError("cannot set a "
                    + widget.getClass().getSimpleName());
        };
    }

    static boolean bool(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> throw new RigCommand.RigError("expected on or off, got '" + value + "'");
        };
    }

    /** Whether a shown label answers for {@code want}: whole, or after its "Name: ". */
    private static boolean shows(String message, String want) {
        String m = norm(message);
        String w = norm(want);
        // "Difficulty: Hard" shows "hard", and so does a bare "Hard".
        return m.equals(w) || m.endsWith(": " + w);
    }

    private static String cycleTo(CycleButton<?> cycle, String want) {
        // The starting label and value are kept to detect when the cycle has come all the way
        // round.
        String start = cycle.getMessage().getString();
        Object startValue = cycle.getValue();
        for (int i = 0; i < MAX_STEPS; i++) {
            if (shows(cycle.getMessage().getString(), want)
                    || String.valueOf(cycle.getValue()).equalsIgnoreCase(want)) {
                return "value=" + cycle.getValue() + " shows '"
                        + cycle.getMessage().getString() + "' after " + i + " press(es)";
            }
            cycle.onPress(PRESS);
            // Value and label both back at the start means every option was seen. The button is
            // left in its starting state. MAX_STEPS bounds cycles that never repeat.
            if (Objects.equals(cycle.getValue(), startValue)
                    && cycle.getMessage().getString().equals(start)) break;
        }
        throw new RigCommand.RigError("'" + start + "' never showed '" + want + "'");
    }

    // Up and Down arrow key events.
    private static final KeyEvent UP = new KeyEvent(82, 1073741906, 0);
    private static final KeyEvent DOWN = new KeyEvent(81, 1073741905, 0);

    /**
     * The dropdown's label is its selected option's, so it reaches the option by
     * walking Up and then Down through its own key handling until the
     * selection stops moving at each end.
     */
    private static String dropdownTo(DropdownButton dropdown, String want) {
        int original = dropdown.selected();
        // Up first, to the top or to a match on the way, then Down through every option. The check
        // comes before each key, so the current option counts.
        for (var step : new KeyEvent[] {UP, DOWN}) {
            for (int i = 0; i < MAX_STEPS; i++) {
                if (shows(dropdown.getMessage().getString(), want))
                        return "option " + dropdown.selected() + " '"
                                + dropdown.getMessage().getString() + "'";
                int before = dropdown.selected();
                dropdown.keyPressed(step);
                if (dropdown.selected() == before) break; // reached the end this way
            }
        }
        // No option matched: step back up to the option selected at the start.
        for (int i = 0; i < MAX_STEPS && dropdown.selected() > original; i++) dropdown.keyPressed(UP);
        throw new RigCommand.RigError("dropdown has no option '" + want + "'");
    }

    private static String sliderTo(AbstractSliderButton slider, String want) {
        AbstractSliderButtonAccessor access = (AbstractSliderButtonAccessor) slider;
        // "50%" sets position 0.5. Values are clamped, so "150%" sets 1 and "-5%" sets 0.
        if (want.endsWith("%")) {
            double fraction = parse(want.substring(0, want.length() - 1)) / 100.0;
            access.talrorix$rigSetValue(Math.max(0, Math.min(1, fraction)));
            return "at " + Math.round(access.talrorix$rigValue() * 100) + "% shows '"
                    + slider.getMessage().getString() + "'";
        }
        Double target = number(want);
        if (target != null) {
            // Read the numbers shown at both ends, then search the slider's
            // position for the one whose label shows the target.
            access.talrorix$rigSetValue(0);
            // Reads the ends. If either end shows no number, or both show the same one, control
            // falls through to the text sweep with the slider left at 1.
            Double low = number(slider.getMessage().getString());
            access.talrorix$rigSetValue(1);
            Double high = number(slider.getMessage().getString());
            if (low != null && high != null && !low.equals(high)) {
                // Bisect on shown - target, whichever way the slider ranges,
                // keeping the closest position seen.
                boolean rising = high > low;
                double lo = 0, hi = 1;
                // Starts from the closer end. Example: low=2, high=32, target=12 gives gaps 10 and
                // 20, so best=0.
                double best = Math.abs(low - target) <= Math.abs(high - target) ? 0 : 1;
                double bestGap = Math.min(Math.abs(low - target), Math.abs(high - target));
                // Forty halvings narrow the position to about 9e-13. The loop stops early on an
                // exact hit or a label with no number.
                for (int i = 0; i < 40 && bestGap > 1e-6; i++) {
                    double mid = (lo + hi) / 2;
                    access.talrorix$rigSetValue(mid);
                    Double shown = number(slider.getMessage().getString());
                    if (shown == null) break;
                    double gap = Math.abs(shown - target);
                    if (gap < bestGap) { bestGap = gap; best = mid; }
                    // Parsed as (shown < target) == rising. Below target on a rising slider, the
                    // target lies higher, so lo moves up; on a falling slider the halves swap.
                    if (shown < target == rising) lo = mid; else hi = mid;
                }
                access.talrorix$rigSetValue(best);
                Double shown = number(slider.getMessage().getString());
                // Succeeds only within 1e-6. A stepped slider that skips the target throws and is
                // left at the closest position found.
                if (shown != null && Math.abs(shown - target) < 1e-6)
                        return "shows '" + slider.getMessage().getString() + "'";
                throw new RigCommand.RigError("slider cannot show " + want
                        + " (closest '" + slider.getMessage().getString() + "')");
            }
        }
        // Text slider with no number: sweep the range for the value that shows it.
        for (int i = 0; i <= 200; i++) {
            access.talrorix$rigSetValue(i / 200.0);
            if (shows(slider.getMessage().getString(), want))
                return "shows '" + slider.getMessage().getString() + "'";
        }
        throw new RigCommand.RigError("slider never showed '" + want + "'");
    }

    private static double parse(String text) {
        try { return Double.parseDouble(text.strip()); }
        catch (NumberFormatException e) {
            throw new RigCommand.RigError("not a number: " + text);
        }
    }

    /**
     * Optional minus, digits, optional fraction; no exponent or separators. "Range 5-10" yields 5,
     * then -10, and "1,000" ends on "000".
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    /** The last number a label shows, which is what a label like "View Distance: 12" is. */
    static @Nullable Double number(String text) {
        Matcher m = NUMBER.matcher(text);
        Double last = null;
        while (m.find()) last = Double.parseDouble(m.group());
        return last;
    }

    // --- descriptions for the agent ----------------------------------------

    static JsonObject describe(Screen screen) {
        JsonObject out = new JsonObject();
        out.addProperty("screen", screen.getClass().getName());
        out.addProperty("title", screen.getTitle().getString());
        GuiEventListener focused = deepFocus(screen);
        JsonArray list = new JsonArray();
        int index = 0;
        for (Node node : walk(screen)) {
            GuiEventListener w = node.widget();
            JsonObject o = new JsonObject();
            o.addProperty("i", index++);
            // 0 for the screen's direct children.
            o.addProperty("depth", node.parents().size() - 1);
            o.addProperty("type", w.getClass().getSimpleName());
            o.addProperty("label", label(w));
            if (w instanceof LayoutElement e) {
                o.addProperty("x", e.getX()); o.addProperty("y", e.getY());
                o.addProperty("w", e.getWidth()); o.addProperty("h", e.getHeight());
            }
            if (w instanceof AbstractWidget aw) {
                o.addProperty("active", aw.active);
                o.addProperty("visible", aw.visible);
            }
            // Compared by identity with the deepest focused listener.
            if (w == focused) o.addProperty("focused", true);
            String value = value(w);
            if (value != null) o.addProperty("value", value);
            if (isControl(w)) o.addProperty("control", true);
            list.add(o);
        }
        // Only the first selection list with a selection in tree order is reported.
        for (Node node : walk(screen)) {
            if (node.widget() instanceof AbstractSelectionList<?> sl && sl.getSelected() != null) {
                out.addProperty("selected", label(sl.getSelected()));
                break;
            }
        }
        out.add("widgets", list);
        return out;
    }

    /** What a control currently shows as state, or null for one with none. */
    static @Nullable String value(GuiEventListener w) {
        return switch (w) {
            case EditBox box -> box.getValue();
            case MultiLineEditBox box -> box.getValue();
            case ToggleSwitch toggle -> String.valueOf(toggle.value());
            case MultiSelectOption option -> String.valueOf(option.ticked());
            case Checkbox box -> String.valueOf(box.selected());
            case CycleButton<?> cycle -> String.valueOf(cycle.getValue());
            case AbstractSliderButton slider -> String.valueOf(Math.round(
                    ((AbstractSliderButtonAccessor) slider).talrorix$rigValue() * 1000) / 1000.0);
            default -> null;
        };
    }

    /** The deepest focused listener under the container. */
    static @Nullable GuiEventListener deepFocus(ContainerEventHandler container) {
        GuiEventListener focused = container.getFocused();
        // Follow nested focus down, stopping at a container that focuses itself.
        while (focused instanceof ContainerEventHandler nested
                && nested.getFocused() != null && nested.getFocused() != focused) {
            focused = nested.getFocused();
        }
        return focused;
    }

    // --- shared pieces -----------------------------------------------------

    static final InputWithModifiers PRESS = new InputWithModifiers() {
        @Override public int input() { return 40; }
        @Override public int modifiers() { return 0; }
    };

    private static final int MAX_STEPS = 256;
}
