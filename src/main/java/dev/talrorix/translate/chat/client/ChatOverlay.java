package dev.talrorix.translate.chat.client;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.session.SessionManager;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

/**
 * Client-side display of overlay text received from the server: queued jukebox popups and the
 * two-slot overlay lines. Both are shown through the Hud's overlay-message slot via {@link HudAccess}.
 */
public final class ChatOverlay {

    /** Upper bound on jukebox popups waiting for the current overlay message to expire. */
    private static final int MAX_QUEUED = 16;

    /**
     * Jukebox popups waiting, oldest first. Once MAX_QUEUED are waiting, further queued popups are
     * dropped. The queue is emptied by a non-queued popup or by the session ending.
     */
    private static final Deque<Component> QUEUE = new ArrayDeque<>();

    /** The two-slot popup/tip overlay this client is currently stacking. */
    private static final OverlayLines LINES = new OverlayLines();

    /**
     * The message object behind the currently shown overlay line, or null when none.
     * If the Hud's overlay message is no longer this object, something else has replaced it
     * and the stacked lines are discarded.
     */
    private static Component shown;

    private ChatOverlay() {}

    /** Registers the handlers for the overlay payloads. */
    public static void register() {
        ClientPayloads.register(JukeboxPopupPayload.class, ChatOverlay::onJukeboxPopup);
        ClientPayloads.register(OverlayLinePayload.class, ChatOverlay::onLine);
    }

    private static void onLine(OverlayLinePayload payload) {
        final var mc = Minecraft.getInstance();
        final var hud = mc.gui.hud;
        // The overlay was replaced by another message, so the stacked lines start over.
        if (shown != null && ((HudAccess) hud).talrorix$overlayMessage() != shown) LINES.clear();
        // The composed lines are shown, but only the new line is narrated.
        showLines(hud, LINES.set(payload.slot(), payload.text()));
        mc.getNarrator().saySystemQueued(payload.text());
    }

    private static void showLines(final Hud hud, final Component composed) {
        hud.setOverlayMessage(composed, false);
        ((HudAccess) hud).talrorix$setOverlayTime(LINES.remaining());
        // Kept by reference so that later identity checks can tell whether the Hud still shows
        // this exact object.
        shown = composed;
    }

    private static void onJukeboxPopup(final JukeboxPopupPayload payload) {
        final var mc = Minecraft.getInstance();
        final var hud = mc.gui.hud;
        // A non-queued popup discards everything waiting and replaces the current overlay at once.
        if (!payload.queue()) {
            QUEUE.clear();
            show(mc, hud, payload.text());
        } else if (((HudAccess) hud).talrorix$overlayTime() > 0) {
            if (QUEUE.size() < MAX_QUEUED) QUEUE.add(payload.text());
        } else {
            show(mc, hud, payload.text());
        }
    }

    /** @param overlayTime the Hud's remaining overlay ticks going into this client tick */
    public static void tick(final Hud hud, final int overlayTime) {
        // Stacked lines are dropped once replaced or once the session ends; otherwise they age.
        if (!LINES.isEmpty()) {
            // This is an identity comparison. Another message with the same text still counts as a
            // replacement.
            if (((HudAccess) hud).talrorix$overlayMessage() != shown || !SessionManager.isActive()) {
                LINES.clear();
                shown = null;
            } else {
                final var composed = LINES.tick();
                // Null with lines left means nothing expired, so the Hud keeps its current message
                // and timeout.
                if (composed != null) showLines(hud, composed);
                else if (LINES.isEmpty()) shown = null;
            }
        }
        if (QUEUE.isEmpty()) return;
        if (!SessionManager.isActive()) { QUEUE.clear(); return; }
        // At most one queued popup is shown per tick, and only after the Hud's overlay time has
        // run out.
        if (overlayTime <= 0) {
            show(Minecraft.getInstance(), hud, QUEUE.poll());
        }
    }

    private static void show(final Minecraft mc, final Hud hud, final Component text) {
        hud.setOverlayMessage(text, true);
        mc.getNarrator().saySystemQueued(text);
    }

    /**
     * Draws the overlay message centred on x = 0, one row per line, with the last line on
     * {@code baselineY} and a background box in the player's text background color.
     */
    public static void drawLines(final GuiGraphicsExtractor graphics, final Font font,
                                 final Component message, final int baselineY, final int textColor) {
        // An unbounded width means only explicit line breaks split the message, such as the "\n"
        // from OverlayLines.compose.
        final var lines = font.split(message, Integer.MAX_VALUE);
        if (lines.isEmpty()) return;
        // Lines stack upward from the baseline.
        final int top = baselineY - (lines.size() - 1) * font.lineHeight;
        // A zero color means the player's settings ask for no background, so the box is skipped.
        final int opacity = Minecraft.getInstance().options.getBackgroundColor(0.0f);
        if (opacity != 0) {
            int width = 0;
            for (final var line : lines) width = Math.max(width, font.width(line));
            // The box pads the widest line by 2 pixels on every side and spans from top to below
            // the last line.
            graphics.fill(-width / 2 - 2, top - 2, width / 2 + 2, baselineY + font.lineHeight + 2,
                    ARGB.multiply(opacity, textColor));
        }
        for (int i = 0; i < lines.size(); i++) {
            final var line = lines.get(i);
            graphics.text(font, line, -font.width(line) / 2, top + i * font.lineHeight, textColor, true);
        }
    }

    /** Access to the {@link Hud} overlay-message slot. */
    public interface HudAccess {
        int talrorix$overlayTime();
        void talrorix$setOverlayTime(int time);

        Component talrorix$overlayMessage();
    }
}
