/*
 * Turns parsed rig commands into ticked tasks that drive and inspect the open Minecraft screen:
 * typing, key chords, list selection, scrolling, hovering, clicking, window and GUI-scale changes,
 * opening screens, setting and focusing controls, and dumping the widget tree as JSON. create
 * picks a builder by command name, and each builder checks its arguments before any task exists,
 * so usage errors throw RigError at once. Each tick either returns null to keep waiting or an
 * Outcome to finish, and uses the inherited age field to tell the first tick from later ones.
 * Widget lookup, scrolling into view and value setting go through RigScreens; synthetic input goes
 * through RigInput.
 */
package dev.talrorix.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.talrorix.ui.AccountsScreen;
import dev.talrorix.ui.TalrorixSettingsScreen;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

/**
 * Driving and inspecting whatever screen is open. Clicks and hovers run as ticked
 * tasks so they can wait a few frames after scrolling a widget into view.
 */
final class RigUi {
    /**
     * Ticks to wait after scrollIntoView reports at least one wheel step, so the moved widget's
     * position is re-read from the new layout. hover and clickOn use it.
     */
    private static final int FRAME_TICKS = 3;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private RigUi() {
    }

    /**
     * Returns null for any name this class does not handle. Each builder parses its arguments now,
     * so a bad argument fails here rather than on a later tick.
     */
    static RigTasks.Task create(RigCommand c) {
        return switch (c.name()) {
            case "type" -> type(c);
            case "keypress" -> keypress(c);
            case "select" -> select(c);
            case "scroll" -> scroll(c);
            case "scrollto" -> scrollTo(c);
            case "hover" -> hover(c);
            case "mouse" -> mouse(c);
            case "clickat" -> clickAt(c);
            case "clickon" -> clickOn(c);
            case "guiscale" -> guiScale(c);
            case "window" -> window(c);
            case "open" -> open(c);
            case "set" -> set(c);
            case "focus" -> focus(c);
            case "widgets" -> widgets(c);
            default -> null;
        };
    }

    /** An action that completes the tick it starts on. */
    private static RigTasks.Task instant(RigCommand c, Function<Minecraft, String> action) {
        return new RigTasks.Task(c) {
            @Override
            RigTasks.Outcome tick(Minecraft mc) {
                // Never returns null, so the task finishes on its first tick. A RigError thrown by
                // the action is not caught here.
                return RigTasks.Outcome.ok(action.apply(mc));
            }
        };
    }

    /**
     * Tasks call this at tick time rather than at creation, because the open screen can change
     * between the two.
     */
    static Screen requireScreen(Minecraft mc) {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            throw new RigCommand.RigError("no screen open");
        }
        return screen;
    }

    private static RigTasks.Task type(RigCommand c) {
        // The empty check runs after unescaping, so it tests the text that would actually be
        // typed.
        String text = RigInput.unescape(c.rest());
        if (text.isEmpty()) {
            throw new RigCommand.RigError("nothing to type");
        }
        return instant(c, mc -> {
            Screen screen = requireScreen(mc);
            // Focus is read before typing for the report. It is read again afterwards because
            // typing can close the screen or move focus. When no screen remains, now is null and
            // the value suffix is dropped.
            GuiEventListener target = RigScreens.deepFocus(screen);
            int typed = RigInput.type(mc, text);
            GuiEventListener now = mc.gui.screen() == null ? null : RigScreens.deepFocus(mc.gui.screen());
            return "typed " + typed + " char(s) into " + describe(target)
                    + " on " + RigTasks.screenName(screen)
                    + (now instanceof AbstractWidget ? " value=" + quote(RigScreens.value(now)) : "");
        });
    }

    private static RigTasks.Task keypress(RigCommand c) {
        if (c.args().isEmpty()) {
            throw new RigCommand.RigError("keypress needs a key");
        }
        // Each argument becomes one chord. All are parsed at creation, so a chord that fails to
        // parse stops the command before any key is sent. They are then tapped in order within a
        // single tick.
        List<RigInput.Chord> chords = c.args().stream().map(RigInput::chord).toList();
        return instant(c, mc -> {
            for (RigInput.Chord chord : chords) {
                RigInput.tap(mc, chord);
            }
            return "pressed " + c.rest() + " screen=" + RigTasks.screenName(mc.gui.screen());
        });
    }

    /** Selects one entry of a list on the open screen, matched by text. */
    private static RigTasks.Task select(RigCommand c) {
        // Matching is a case-insensitive substring test: "sur" matches "Survival". The first hit
        // wins, scanning lists in walk order and each list's entries by index.
        String wanted = c.rest().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) {
            throw new RigCommand.RigError("select needs entry text");
        }
        return instant(c, mc -> {
            Screen screen = requireScreen(mc);
            for (RigScreens.Node node : RigScreens.walk(screen)) {
                if (!(node.widget() instanceof AbstractSelectionList<?> list)) {
                    continue;
                }

                List<? extends GuiEventListener> entries = list.children();
                for (int i = 0; i < entries.size(); i++) {
                    GuiEventListener entry = entries.get(i);
                    String label = entryLabel(entry);
                    if (label.toLowerCase(Locale.ROOT).contains(wanted)) {
                        // The list's path in the screen is focused first, then the entry inside
                        // the list, so the screen and the list both end up pointing at this entry.
                        RigScreens.focus(screen, node);
                        list.setFocused(entry);
                        // The index is zero-based against the count, so "index=2/5" means the
                        // third of five entries.
                        return "selected '" + label + "' in " + list.getClass().getSimpleName()
                                + " index=" + i + "/" + entries.size();
                    }
                }
            }
            // Echoes c.rest() rather than the lowercased text, so the message shows what the user
            // wrote.
            throw new RigCommand.RigError("no list entry contains '" + c.rest()
                    + "' on " + RigTasks.screenName(screen));
        });
    }

    /**
     * Uses the entry's own label when it has one. Otherwise, for a container, joins the non-empty
     * labels of its direct children: children "World", an unlabelled icon and "Creative" give
     * "World | Creative". A non-container without a label yields the empty string.
     */
    static String entryLabel(GuiEventListener entry) {
        String own = RigScreens.label(entry);
        if (!own.isEmpty() || !(entry instanceof ContainerEventHandler container)) {
            return own;
        }

        StringBuilder joined = new StringBuilder();
        for (GuiEventListener child : container.children()) {
            String text = RigScreens.label(child);
            if (text.isEmpty()) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append(" | ");
            }
            joined.append(text);
        }
        return joined.toString();
    }

    private static RigTasks.Task scroll(RigCommand c) {
        double amount = c.doubleArg(0);
        // A position is used only when both x and y are given. With just two arguments the second
        // is ignored and the centre is used.
        Double x = c.args().size() >= 3 ? c.doubleArg(1) : null;
        Double y = c.args().size() >= 3 ? c.doubleArg(2) : null;
        return instant(c, mc -> {
            // The prior cursor is put back after the wheel event. When cursor() returns null, the
            // cursor is parked instead.
            double[] before = RigInput.cursor();
            // The default position is the centre in GUI-scaled units. An 854x480 window at scale 2
            // gives a 427x240 GUI, so the wheel lands at 213.5,120.
            double px = x != null ? x : mc.getWindow().getGuiScaledWidth() / 2.0;
            double py = y != null ? y : mc.getWindow().getGuiScaledHeight() / 2.0;
            RigInput.moveCursor(mc, px, py);
            RigInput.wheel(mc, amount);
            if (before == null) {
                RigInput.parkCursor(mc);
            } else {
                RigInput.moveCursor(mc, before[0], before[1]);
            }
            return "scrolled " + amount + " at " + (int) px + "," + (int) py
                    + " screen=" + RigTasks.screenName(mc.gui.screen());
        });
    }

    private static RigTasks.Task scrollTo(RigCommand c) {
        String label = requireText(c, "scrollto needs a label");
        return instant(c, mc -> {
            Screen screen = requireScreen(mc);
            RigScreens.Node node = RigScreens.requireAny(screen, label);
            // Runs in one tick and does not wait FRAME_TICKS. The reported step count tells the
            // caller whether anything moved.
            int steps = RigScreens.scrollIntoView(screen, node);
            // The scroll target can be null, and then no position or size is reported.
            LayoutElement shown = node.scrollTarget();
            return "'" + node.label() + "' in view after " + steps + " wheel step(s)"
                    + (shown == null ? "" : " at " + shown.getX() + "," + shown.getY()
                    + " " + shown.getWidth() + "x" + shown.getHeight());
        });
    }

    private static RigTasks.Task hover(RigCommand c) {
        String label = requireText(c, "hover needs a label");
        return new RigTasks.Task(c) {
            // Tick age at which the cursor may move. It is set once, on the first tick.
            int readyAt;

            @Override
            RigTasks.Outcome tick(Minecraft mc) {
                Screen screen = requireScreen(mc);
                // The node is looked up again on every tick, so the position used after waiting
                // comes from the scrolled layout. If the label disappears in the meantime,
                // requireAny fails.
                RigScreens.Node node = RigScreens.requireAny(screen, label);
                if (age == 0) {
                    // Scrolls only on the first tick. If any step was taken, ages 0 to 2 return
                    // null and the hover happens at age 3; otherwise it happens at once.
                    readyAt = RigScreens.scrollIntoView(screen, node) > 0 ? FRAME_TICKS : 0;
                }
                if (age < readyAt) {
                    return null;
                }

                // Aims at the widget's centre: x=100 with width 150 gives 175.0. The cast expects
                // the found widget to be a LayoutElement.
                LayoutElement e = (LayoutElement) node.widget();
                double x = e.getX() + e.getWidth() / 2.0;
                double y = e.getY() + e.getHeight() / 2.0;
                RigInput.moveCursor(mc, x, y);
                return RigTasks.Outcome.ok("cursor on '" + node.label() + "' at " + (int) x + "," + (int) y);
            }
        };
    }

    private static RigTasks.Task mouse(RigCommand c) {
        // "park" is matched case-insensitively and skips the coordinate arguments. Otherwise two
        // numbers are required.
        boolean park = c.arg(0).equalsIgnoreCase("park");
        double x = park ? 0 : c.doubleArg(0);
        double y = park ? 0 : c.doubleArg(1);
        return instant(c, mc -> {
            if (park) {
                RigInput.parkCursor(mc);
                return "cursor parked";
            }
            RigInput.moveCursor(mc, x, y);
            return "cursor at " + x + "," + y;
        });
    }

    private static RigTasks.Task clickAt(RigCommand c) {
        double x = c.doubleArg(0);
        double y = c.doubleArg(1);
        // Arguments after x and y are options: "double" clicks twice, and any other word names the
        // button. When several buttons are named, the last one wins.
        int button = RigInput.mouseButton("left");
        boolean twice = false;
        for (int i = 2; i < c.args().size(); i++) {
            String arg = c.arg(i);
            if (arg.equalsIgnoreCase("double")) {
                twice = true;
            } else {
                button = RigInput.mouseButton(arg);
            }
        }
        return clickTask(c, mc -> new double[] {x, y}, button, twice);
    }

    private static RigTasks.Task clickOn(RigCommand c) {
        String label = requireText(c, "clickon needs a label");
        // prepare runs once: it scrolls the target into view and returns the wait. where resolves
        // the node again at click time, so the click uses the post-scroll position.
        return clickTask(c, mc -> {
            Screen screen = requireScreen(mc);
            return RigScreens.scrollIntoView(screen, RigScreens.requireAny(screen, label)) > 0 ? FRAME_TICKS : 0;
        }, mc -> {
            LayoutElement e = (LayoutElement) RigScreens.requireAny(requireScreen(mc), label).widget();
            return new double[] {e.getX() + e.getWidth() / 2.0, e.getY() + e.getHeight() / 2.0};
        }, RigInput.mouseButton("left"), false);
    }

    private static RigTasks.Task clickTask(RigCommand c, Function<Minecraft, double[]> where,
            int button, boolean twice) {
        // Zero wait, for clicks at fixed coordinates that need no preparation.
        return clickTask(c, mc -> 0, where, button, twice);
    }

    private static RigTasks.Task clickTask(RigCommand c, Function<Minecraft, Integer> prepare,
            Function<Minecraft, double[]> where, int button, boolean twice) {
        return new RigTasks.Task(c) {
            // -1 marks prepare as not yet run. On the first tick readyAt becomes age plus the
            // wait: age 0 with a scroll gives 3, so the click fires at age 3.
            int readyAt = -1;

            @Override
            RigTasks.Outcome tick(Minecraft mc) {
                if (readyAt < 0) {
                    readyAt = age + prepare.apply(mc);
                }
                if (age < readyAt) {
                    return null;
                }
                // A single click keeps waiting while RigInput reports a remaining cooldown. A
                // double click skips this check and sends both clicks in the same tick.
                if (!twice && RigInput.clickCooldownMs() > 0) {
                    return null;
                }

                // The screen before the click is captured so the result shows whether the click
                // switched screens.
                Screen before = mc.gui.screen();
                double[] at = where.apply(mc);
                RigInput.click(mc, at[0], at[1], button);
                if (twice) {
                    RigInput.click(mc, at[0], at[1], button);
                }
                return RigTasks.Outcome.ok((twice ? "double-clicked" : "clicked") + " at "
                        + (int) at[0] + "," + (int) at[1]
                        + " on " + RigTasks.screenName(before)
                        + " now " + RigTasks.screenName(mc.gui.screen()));
            }
        };
    }

    private static RigTasks.Task guiScale(RigCommand c) {
        int scale = c.intArg(0);
        return instant(c, mc -> {
            // Asking calculateScale for scale 0 returns the automatic scale, the largest this
            // window fits, which serves as the upper bound. Valid values run from 0 (auto) to that
            // maximum.
            int max = mc.getWindow().calculateScale(0, mc.isEnforceUnicode());
            if (scale < 0 || scale > max) {
                throw new RigCommand.RigError("gui scale must be 0 (auto) to " + max + " in this window");
            }

            mc.options.guiScale().set(scale);
            // After the option changes, the GUI is resized so scaled sizes follow at once. Cursor
            // state is then re-applied against the new scaling.
            mc.resizeGui();
            RigInput.applyCursor();
            return "guiScale=" + scale
                    + " effective=" + mc.getWindow().getGuiScale()
                    + " gui=" + mc.getWindow().getGuiScaledWidth() + "x" + mc.getWindow().getGuiScaledHeight();
        });
    }

    private static RigTasks.Task window(RigCommand c) {
        int width = c.intArg(0);
        int height = c.intArg(1);
        // Bounds are in window pixels and are checked before the task is created.
        if (width < 320 || height < 240 || width > 3840 || height > 2160) {
            throw new RigCommand.RigError("window size must be 320x240 to 3840x2160");
        }

        return new RigTasks.Task(c) {
            @Override
            RigTasks.Outcome tick(Minecraft mc) {
                // The first tick rejects fullscreen, requests the new size and waits. Ages 1 to 4
                // also wait, and the size is read at age 5. Window, framebuffer and GUI sizes are
                // all reported because they can differ.
                if (age == 0) {
                    if (mc.options.fullscreen().get()) {
                        throw new RigCommand.RigError("window is fullscreen");
                    }
                    mc.getWindow().setWindowed(width, height);
                    return null;
                }
                if (age < 5) {
                    return null;
                }

                RigInput.applyCursor();
                return RigTasks.Outcome.ok("window=" + mc.getWindow().getScreenWidth() + "x"
                        + mc.getWindow().getScreenHeight()
                        + " framebuffer=" + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight()
                        + " gui=" + mc.getWindow().getGuiScaledWidth() + "x"
                        + mc.getWindow().getGuiScaledHeight()
                        + " scale=" + mc.getWindow().getGuiScale());
            }
        };
    }

    private static RigTasks.Task open(RigCommand c) {
        String what = c.arg(0).toLowerCase(Locale.ROOT);
        // rest is the command text after the first argument: "chat hello there" gives what="chat"
        // and rest="hello there". Only chat uses it.
        String rest = c.rest().length() > c.arg(0).length()
                ? c.rest().substring(c.arg(0).length()).strip() : "";
        return new RigTasks.Task(c) {
            Screen opened;

            @Override
            RigTasks.Outcome tick(Minecraft mc) {
                if (age == 0) {
                    var parent = mc.gui.screen();
                    // parent is the current screen and may be null. Multiplayer substitutes a new
                    // title screen when there is none. Pause creates no screen here: opened stays
                    // null, so later ticks only check that some screen is open.
                    opened = switch (what) {
                        case "title" -> new TitleScreen();
                        case "options" -> new OptionsScreen(parent, mc.options);
                        case "multiplayer" -> new JoinMultiplayerScreen(
                                parent != null ? parent : new TitleScreen());
                        case "accounts" -> new AccountsScreen(parent);
                        case "settings", "talrorix" -> new TalrorixSettingsScreen(parent);
                        case "chat" -> {
                            if (mc.player == null) {
                                throw new RigCommand.RigError("chat needs a world");
                            }
                            yield new ChatScreen(RigInput.unescape(rest), false);
                        }
                        case "pause" -> {
                            if (mc.level == null) {
                                throw new RigCommand.RigError("pause needs a world");
                            }
                            mc.pauseGame(false);
                            yield null;
                        }
                        // class names are case-sensitive, so the name comes from the un-lowercased
                        // argument. Any other word passes null, which produces the usage error.
                        default -> byClass(what.startsWith("class:") ? c.arg(0).substring("class:".length()) : null,
                                parent);
                    };
                    if (opened != null) {
                        mc.gui.setScreen(opened);
                    }
                    return null;
                }

                // From the second tick on: with no screen, keep waiting until age 20 and then
                // fail. If a different screen replaced the one just set, fail and name both.
                var now = mc.gui.screen();
                if (now == null) {
                    return age > 20 ? RigTasks.Outcome.err("no screen opened") : null;
                }
                if (opened != null && now != opened) {
                    return RigTasks.Outcome.err("opened " + RigTasks.screenName(opened)
                            + " but " + RigTasks.screenName(now) + " took over");
                }
                return RigTasks.Outcome.ok("opened " + RigTasks.screenName(now)
                        + " title='" + now.getTitle().getString() + "'");
            }

            @Override
            int timeoutTicks() {
                // Longer than the 20-tick wait above, so the "no screen opened" error can be
                // reported first.
                return 40;
            }
        };
    }

    /** Opens a screen by class name through its (Screen parent) constructor. */
    private static Screen byClass(String name, Screen parent) {
        // Class.forName loads and initialises the class. getConstructor finds only a public
        // constructor taking exactly a Screen. Reflection failures and linkage errors, such as a
        // class that fails to initialise, become a RigError carrying the exception text.
        if (name == null || name.isBlank()) {
            throw new RigCommand.RigError("open takes multiplayer, accounts, settings, options, title, chat,"
                    + " pause or class:<name>");
        }

        try {
            Class<?> type = Class.forName(name, true, RigUi.class.getClassLoader());
            if (!Screen.class.isAssignableFrom(type)) {
                throw new RigCommand.RigError(name + " is not a Screen");
            }
            return (Screen) type.getConstructor(Screen.class).newInstance(parent);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new RigCommand.RigError("cannot open " + name + ": " + e);
        }
    }

    private static RigTasks.Task set(RigCommand c) {
        String rest = c.rest();
        // The split is at the first '=', so the label cannot contain '=' but the value can: "Name
        // = a=b" gives label "Name" and value "a=b". eq <= 0 rejects both a missing '=' and a
        // leading one.
        int eq = rest.indexOf('=');
        if (eq <= 0) {
            throw new RigCommand.RigError("usage: set <label> = <value>");
        }

        String label = rest.substring(0, eq).strip();
        // Only one leading space after '=' is removed, so "x =  y" keeps a single space before y.
        // The value is unescaped afterwards.
        String value = RigInput.unescape(rest.substring(eq + 1).replaceFirst("^ ", ""));
        if (label.isEmpty()) {
            throw new RigCommand.RigError("usage: set <label> = <value>");
        }

        return instant(c, mc -> {
            Screen screen = requireScreen(mc);
            RigScreens.Node node = RigScreens.requireControl(screen, label);
            // Inactive widgets are refused before RigScreens.set is called, and the error names
            // the control.
            if (node.widget() instanceof AbstractWidget w && !w.active) {
                throw new RigCommand.RigError("'" + node.label() + "' is disabled");
            }
            String result = RigScreens.set(screen, node, value);
            return "set " + node.widget().getClass().getSimpleName() + " '" + label + "': " + result;
        });
    }

    private static RigTasks.Task focus(RigCommand c) {
        String label = requireText(c, "focus needs a label");
        return instant(c, mc -> {
            Screen screen = requireScreen(mc);
            RigScreens.Node node = RigScreens.requireControl(screen, label);
            RigScreens.focus(screen, node);
            return "focused " + describe(node.widget());
        });
    }

    private static RigTasks.Task widgets(RigCommand c) {
        // Serialises the RigScreens description of the open screen with the non-escaping Gson
        // above.
        return instant(c, mc -> GSON.toJson(RigScreens.describe(requireScreen(mc))));
    }

    private static String requireText(RigCommand c, String message) {
        if (c.rest().isEmpty()) {
            throw new RigCommand.RigError(message);
        }
        // Returns the whole remainder unchanged, spaces included, as the label to look up.
        return c.rest();
    }

    static String describe(GuiEventListener widget) {
        if (widget == null) {
            return "nothing";
        }
        // null becomes "nothing", so reports read naturally when no widget holds focus.
        return widget.getClass().getSimpleName() + " '" + RigScreens.label(widget) + "'";
    }

    private static String quote(String s) {
        // Keeps null and the empty string apart in reports: null prints bare, and "" prints as ''.
        return s == null ? "null" : "'" + s + "'";
    }
}
