/*
 * Drives the mod's settings screen through the client's screen stack. It opens the screen from the
 * mod-menu factory with a TitleScreen as parent, clicks the "Bedrock combat" switch and then Done.
 * It checks that the value flips in memory at once, that Done returns to the parent, and that
 * config/talrorix/talrorix.json under a temporary game folder holds the new value. Both the game
 * folder and the config are shared static state, so they are swapped in before each test and put
 * back after.
 */
package dev.talrorix.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TalrorixConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalrorixSettingsScreenTest {
    @TempDir
    Path game;
    private Path previousGame;

    @BeforeEach
    void useTempGameFolder() {
        // The real game folder is saved so closeAndRestore can restore it; applying a fresh
        // TalrorixConfig resets to defaults, under which bedrockCombat starts true.
        previousGame = FabricLoader.getInstance().getGameDir();
        FabricLoader.setGameDir(game);
        TalrorixConfig.apply(new TalrorixConfig());
    }

    @AfterEach
    void closeAndRestore() {
        // Any open screen is closed before the config and game folder are reset.
        Minecraft.getInstance().gui.setScreen(null);
        TalrorixConfig.apply(new TalrorixConfig());
        FabricLoader.setGameDir(previousGame);
    }

    @Test
    void aSwitchPressedOnTheScreenIsSavedWhenDone() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        Screen modMenu = new TitleScreen();
        minecraft.gui.setScreen(new TalrorixModMenu().getModConfigScreenFactory().create(modMenu));
        Screen settings = minecraft.gui.screen();
        assertTrue(TalrorixConfig.get().bedrockCombat);

        click(widget(settings, "Bedrock combat"));
        assertFalse(TalrorixConfig.get().bedrockCombat);
        click(widget(settings, CommonComponents.GUI_DONE.getString()));

        assertSame(modMenu, minecraft.gui.screen());
        assertFalse(TalrorixConfig.read(game.resolve("config/talrorix/talrorix.json")).bedrockCombat);
    }

    private static void click(AbstractWidget widget) {
        // The event is placed one pixel inside the widget's top-left corner so it falls within the
        // widget's bounds.
        widget.onClick(new MouseButtonEvent(widget.getX() + 1, widget.getY() + 1, new MouseButtonInfo(0, 0)), false);
    }

    /** The widget whose label (for a cycle button, its name) reads {@code label}. */
    private static AbstractWidget widget(ContainerEventHandler parent, String label) {
        // Walks every widget under parent depth-first and returns the first whose label matches;
        // on a miss, the AssertionError lists every label found.
        List<AbstractWidget> found = new ArrayList<>();
        collect(parent, found);
        return found.stream().filter(w -> label.equals(label(w))).findFirst()
                .orElseThrow(() -> new AssertionError("no widget \"" + label + "\" in "
                        + found.stream().map(TalrorixSettingsScreenTest::label).toList()));
    }

    private static void collect(ContainerEventHandler parent, List<AbstractWidget> found) {
        for (GuiEventListener child : parent.children()) {
            if (child instanceof AbstractWidget widget) found.add(widget);
            // A widget that is also a container is both added and searched, so nested widgets are
            // found too.
            if (child instanceof ContainerEventHandler container) collect(container, found);
        }
    }

    private static String label(AbstractWidget widget) {
        // A cycle button reads "<name>: <value>" (vanilla's options.generic_value).
        return widget.getMessage() instanceof MutableComponent m && "options.generic_value".equals(m.getKey())
                ? ((Component) m.getArgs()[0]).getString() : widget.getMessage().getString();
    }
}
