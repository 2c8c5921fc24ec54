/*
 * Receives HUD payloads through ClientPayloads handlers that register installs once, keeps what
 * they carry in static state, and draws that state each frame from extractOverlays. The
 * end-of-tick hook watches SessionManager. When the session is gone or closed, it clears the
 * state. Otherwise it records the session as owner and moves followed waypoints. Marker texts are
 * held in an insertion-ordered map with a size cap and are pruned by expiry at draw time. The
 * texture animation is timed from the arrival of its payload, and camera presets, instructions,
 * shakes and fades go to CameraController.
 */
package dev.talrorix.translate.hud.client;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.hud.HudPayloads;
import dev.talrorix.translate.world.ClientWorldInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;

import org.cloudburstmc.protocol.bedrock.data.HudElement;
import org.jspecify.annotations.Nullable;

/**
 * Client-side state and renderers for the session-driven HUD: hidden elements,
 * toasts, marker text, followed waypoints, the texture animation and camera
 * payloads. Its overlays only draw while an Talrorix session is active.
 */
public final class ClientHud {
    /**
     * Lifetime of the texture animation in System.nanoTime units, which is two seconds;
     * extractAnimation drops the effect once the elapsed time passes it.
     */
    private static final long ANIMATION_NANOS = 2_000_000_000L;
    /** Maximum number of retained markers; the oldest inserted one is evicted first. */
    private static final int MAX_MARKER_LINES = 8;

    /**
     * Insertion order drives eviction in markerText; putting an existing key again keeps that
     * key's original position, so refreshing a marker does not protect it from eviction.
     */
    private static final Map<String, MarkerLine> MARKERS = new LinkedHashMap<>();
    /**
     * Maps an entity UUID to the position its waypoint was last moved to; a WaypointFollow payload
     * with a null start stops following that entity.
     */
    private static final Map<UUID, BlockPos> FOLLOWED = new LinkedHashMap<>();

    /**
     * Visibility payloads replace the whole set rather than changing it in place, so a reader can
     * take one snapshot of the reference.
     */
    private static volatile Set<HudElement> hidden = Set.of();
    private static @Nullable Holder<MobEffect> animation;
    private static long animationStart;
    /**
     * Session seen on the last tick; a non-null value tells tick that there is state to clear once
     * the session ends.
     */
    private static @Nullable TalrorixSession owner;
    /**
     * Ensures that repeated calls to register do not add duplicate payload handlers or a second
     * tick listener.
     */
    private static boolean registered;

    private ClientHud() {
    }

    private record MarkerLine(List<Component> lines, long expires) {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // A server Reset passes true, unlike the session-end path in tick, so vanilla boss bars,
        // titles, scoreboard and waypoints are cleared as well.
        ClientPayloads.register(HudPayloads.Reset.class, payload -> reset(true));
        ClientPayloads.register(HudPayloads.Visibility.class, payload -> hidden = payload.hidden());
        ClientPayloads.register(HudPayloads.Toast.class, ClientHud::toast);
        ClientPayloads.register(HudPayloads.MarkerText.class, ClientHud::markerText);
        ClientPayloads.register(HudPayloads.WaypointFollow.class, payload -> {
            if (payload.start() == null) {
                FOLLOWED.remove(payload.uuid());
            } else {
                FOLLOWED.put(payload.uuid(), payload.start());
            }
        });
        ClientPayloads.register(HudPayloads.TextureAnimation.class, payload -> {
            animation = payload.effect();
            // Restarting the clock makes a new effect replace any running animation and play for
            // the full duration.
            animationStart = System.nanoTime();
        });
        ClientPayloads.register(HudPayloads.CameraPresets.class, payload -> CameraController.presets(payload.presets()));
        ClientPayloads.register(HudPayloads.Camera.class, payload -> CameraController.apply(payload.instruction()));
        ClientPayloads.register(HudPayloads.Shake.class, payload -> CameraController.shake(payload.shake()));
        ClientPayloads.register(HudPayloads.CloseCredits.class, payload -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The credits screen is closed only while a level is loaded; with no world, it stays
            // open.
            if (minecraft.gui.screen() instanceof WinScreen && minecraft.level != null) {
                minecraft.gui.setScreen(null);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(ClientHud::tick);
    }

    /** {@code true} while the element is hidden and a session is active. */
    public static boolean hidden(HudElement element) {
        // Reads the volatile field once, so the emptiness check and the membership check use the
        // same set.
        Set<HudElement> current = hidden;
        return !current.isEmpty() && current.contains(element) && SessionManager.isActive();
    }

    private static void tick(Minecraft minecraft) {
        TalrorixSession session = SessionManager.current();
        if (session == null || session.isClosed()) {
            // reset(false) stores SessionManager.current() as owner, so when no session exists at
            // all, later ticks skip the clear.
            if (owner != null) {
                reset(false);
            }
            return;
        }
        owner = session;
        followWaypoints(minecraft);
    }

    /** Moves each followed waypoint to its entity's position once the entity is
     * more than two blocks (Manhattan distance) away from the last position. */
    private static void followWaypoints(Minecraft minecraft) {
        if (FOLLOWED.isEmpty() || minecraft.level == null || minecraft.getConnection() == null) {
            return;
        }
        ClientWaypointManager waypoints = minecraft.getConnection().getWaypointManager();
        for (Map.Entry<UUID, BlockPos> entry : FOLLOWED.entrySet()) {
            Entity entity = minecraft.level.getEntity(entry.getKey());
            if (entity == null) {
                continue;
            }
            BlockPos entityPos = entity.blockPosition();
            // For example, with the last position at (0,64,0), an entity at (2,64,1) is 3 away and
            // its waypoint moves, while an entity at (1,64,1) is 2 away and its waypoint stays.
            if (entityPos.distManhattan(entry.getValue()) <= 2) {
                continue;
            }
            waypoints.updateWaypoint(
                TrackedWaypoint.setPosition(entry.getKey(), new Waypoint.Icon(), entityPos));
            // Writing through the entry updates the baseline without a structural change, so the
            // loop over FOLLOWED can go on.
            entry.setValue(entityPos);
        }
    }

    /** Clears the client HUD state. With {@code javaSide} it also clears the
     * boss bars, titles, scoreboard and tracked waypoints. */
    private static void reset(boolean javaSide) {
        hidden = Set.of();
        animation = null;
        MARKERS.clear();
        FOLLOWED.clear();
        CameraController.reset();
        // The owner becomes whatever session is current, so a Reset payload that arrives during a
        // session does not trigger another clear on the next tick.
        owner = SessionManager.current();
        if (!javaSide) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Hud hud = minecraft.gui.hud;
        hud.getBossOverlay().reset();
        hud.clearTitles();
        hud.resetTitleTimes();

        if (minecraft.player != null) {
            Scoreboard scoreboard = minecraft.player.connection.scoreboard();
            // Both loops copy the collection first, so the scoreboard is not changed while its own
            // collection is being iterated.
            for (Objective objective : new ArrayList<>(scoreboard.getObjectives())) {
                scoreboard.removeObjective(objective);
            }
            for (ScoreHolder holder : new ArrayList<>(scoreboard.getTrackedPlayers())) {
                scoreboard.resetAllPlayerScores(holder);
            }

            ClientWaypointManager waypoints = minecraft.player.connection.getWaypointManager();
            // Waypoints are collected first and untracked afterwards, so the manager is not
            // changed during forEachWaypoint.
            List<TrackedWaypoint> stale = new ArrayList<>();
            waypoints.forEachWaypoint(minecraft.player, stale::add);
            stale.forEach(waypoints::untrackWaypoint);
        }
    }

    private static void toast(HudPayloads.Toast payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // An empty body becomes null, so the toast shows only its title.
        Component content = payload.content().getString().isEmpty() ? null : payload.content();
        SystemToast.add(minecraft.gui.toastManager(), new SystemToast.SystemToastId(), payload.title(), content);
    }

    private static void markerText(HudPayloads.MarkerText payload) {
        if (payload.text().getString().isBlank()) {
            MARKERS.remove(payload.key());
        } else {
            // Negative ticks mean the marker never expires; otherwise each tick counts as 50 ms,
            // so 40 ticks gives 2,000,000,000 ns, or two seconds.
            long expires = payload.ticks() < 0
                    ? Long.MAX_VALUE
                    : System.nanoTime() + payload.ticks() * 50_000_000L;
            MARKERS.put(payload.key(), new MarkerLine(TextLines.split(payload.text()), expires));
            // Drops keys from the front of insertion order until at most MAX_MARKER_LINES remain;
            // with nine keys, only the first inserted one is removed.
            Iterator<String> eldest = MARKERS.keySet().iterator();
            while (MARKERS.size() > MAX_MARKER_LINES && eldest.hasNext()) {
                eldest.next();
                eldest.remove();
            }
        }
        // Runs for both additions and removals, so the debug stat always shows the current set of
        // markers.
        DebugStats.note("formhud.marker.lines", String.join(" | ", markerLines()));
    }

    /** The currently retained marker texts, oldest first, as display strings. */
    public static List<String> markerLines() {
        List<String> out = new ArrayList<>();
        for (MarkerLine line : MARKERS.values()) {
            StringBuilder text = new StringBuilder();
            for (Component part : line.lines()) {
                // The split lines of a marker are joined again with newlines, so each marker
                // yields one string.
                text.append(text.isEmpty() ? "" : "\n").append(part.getString());
            }
            out.add(text.toString());
        }
        return out;
    }

    /**
     * The camera fade is drawn even when the HUD is hidden, while the animation and the info panel
     * are drawn only when it is shown.
     */
    public static void extractOverlays(GuiGraphicsExtractor graphics, boolean hudHidden) {
        if (!SessionManager.isActive()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!hudHidden) {
            extractAnimation(graphics);
            extractInfoPanel(graphics, minecraft);
        }
        CameraController.extractFade(graphics);
    }

    private static void extractAnimation(GuiGraphicsExtractor graphics) {
        Holder<MobEffect> effect = animation;
        if (effect == null) {
            return;
        }
        long elapsed = System.nanoTime() - animationStart;
        if (elapsed > ANIMATION_NANOS) {
            animation = null;
            return;
        }

        // t runs from 0 to 1; for example, at 0.15 s t is 0.075, grow is 0.5, and size is
        // 18*(1+3*0.75)=58.5, which draws at 59 pixels, while from t=0.15 onward the icon stays at
        // 72 pixels.
        float t = elapsed / (float) ANIMATION_NANOS;
        float grow = Mth.clamp(t / 0.15f, 0f, 1f);
        float size = 18f * (1f + 3f * (1f - (1f - grow) * (1f - grow)));
        // Alpha stays at full until 70% of the duration, then falls linearly to zero; at t=0.85 it
        // is 0.5.
        float alpha = t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f;

        int drawn = Math.round(size);
        int x = (graphics.guiWidth() - drawn) / 2;
        // Centred horizontally, with the icon's bottom edge 16 pixels above the vertical middle of
        // the screen.
        int y = graphics.guiHeight() / 2 - drawn - 16;

        graphics.nextStratum();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(effect), x, y, drawn, drawn,
            ARGB.white(Mth.clamp(alpha, 0f, 1f)));
    }

    private static void extractInfoPanel(GuiGraphicsExtractor graphics, Minecraft minecraft) {
        Player player = minecraft.player;
        // The panel is also skipped while the debug screen is open, so the two never overlap.
        if (player == null || minecraft.level == null || minecraft.gui.hud.getDebugOverlay().showDebugScreen()) {
            return;
        }

        boolean coordinates = ClientWorldInfo.showCoordinates();
        boolean days = ClientWorldInfo.showDaysPlayed();
        long now = System.nanoTime();
        // Expired markers are removed here at draw time, so a marker disappears on the first frame
        // after its deadline even between ticks.
        MARKERS.values().removeIf(line -> line.expires() < now);
        if (!coordinates && !days && MARKERS.isEmpty()) {
            return;
        }

        List<Component> lines = new ArrayList<>(2 + MARKERS.size());
        if (coordinates) {
            BlockPos pos = player.blockPosition();
            lines.add(Component.translatableWithFallback("talrorix.formhud.hud.position", "Position: %s, %s, %s",
                pos.getX(), pos.getY(), pos.getZ()));
        }
        if (days) {
            // Clock time is clamped at zero and divided by 24,000 ticks per day; for example,
            // 50,000 gives day 2.
            long day = Math.max(0L, minecraft.level.getOverworldClockTime()) / 24_000L;
            lines.add(Component.translatableWithFallback("talrorix.formhud.hud.days_played", "Days played: %s", day));
        }
        for (MarkerLine marker : MARKERS.values()) {
            lines.addAll(marker.lines());
        }

        Font font = minecraft.font;
        int y = 4;
        graphics.nextStratum();
        for (Component line : lines) {
            int width = font.width(line);
            // Half-transparent black box reaching two pixels left, two pixels right and two pixels
            // above the text.
            graphics.fill(2, y - 2, 4 + width + 2, y + font.lineHeight, ARGB.color(128, 0));
            graphics.text(font, line, 4, y, 0xFFFFFFFF, false);
            // Each line moves down by the font height plus a 3-pixel gap, which leaves one pixel
            // between backgrounds.
            y += font.lineHeight + 3;
        }
    }
}
