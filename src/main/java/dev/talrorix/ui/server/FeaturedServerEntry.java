/*
 * Draws and drives one curated Bedrock server as a row in the multiplayer server list. Each draw
 * first checks the row's ServerData. An INITIAL state starts a ping on the non-critical IO pool,
 * and a pending Bedrock refresh rebuilds the cached tooltips. The drawing code then reads the
 * state, status, motd and ping straight from the ServerData. The status hover and the narration
 * read the two tooltip fields that refreshStatus fills. Clicks over the icon area that
 * mouseOverRightHalf accepts, double clicks and selection keys all lead to join, which hands the
 * same ServerData to the owning screen.
 */
package dev.talrorix.ui.server;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.ui.UiSprites;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.SelectableEntry;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * One featured Bedrock server, as a row of the Servers tab.
 *
 * <p>The row follows the vanilla server entry's layout: the 32-pixel icon, the motd and the
 * connection-quality icon. On top of that:
 *
 * <ul>
 *   <li>the name carries the "Bedrock" badge, when the config enables it;</li>
 *   <li>the second line is the curator's one-line subtitle.</li>
 * </ul>
 *
 * <p>The row starts its own ping the first time it is drawn.
 */
public final class FeaturedServerEntry extends ServerSelectionList.Entry
        implements FeaturedSection.Pinned, SelectableEntry {
    /**
     * The icon's side in pixels. Text starts ICON + 3 to its right, and the hover fill and join
     * sprites cover the same square.
     */
    private static final int ICON = 32;
    private static final int GRAY = 0xFF808080;
    /**
     * An alpha of 0xA0 leaves the Bedrock logo partly visible under the hover fill.
     */
    private static final int ICON_HOVER = 0xA0909090;

    private static final Component PINGING = Component.translatable("multiplayer.status.pinging");
    private static final Component NO_CONNECTION = Component.translatable("multiplayer.status.no_connection");
    private static final Component ONLINE = Component.translatable("multiplayer.status.online");
    private static final Component FEATURED =
            Component.translatableWithFallback("talrorix.ui.featured.narration", "Featured Bedrock server");

    private final JoinMultiplayerScreen screen;
    private final FeaturedServers.FeaturedServer server;
    /**
     * Built once from server.entry(), which makes a new ServerData on each call, so each row owns
     * its own. Its state gates the ping and selects the icon, tooltip and narration.
     */
    private final ServerData data;
    /**
     * Only used as an argument to UiSprites.pinging, together with the current time, while the row
     * is pinging.
     */
    private final int row;

    /**
     * Starts as PINGING and is replaced only by refreshStatus, so the tooltip can lag behind the
     * state until a refresh runs.
     */
    private Component statusTooltip = PINGING;
    /**
     * Null until refreshStatus sees SUCCESSFUL or INCOMPATIBLE. The hover check skips it when it
     * is null or empty, and the narration then falls back to data.playerList.
     */
    private List<Component> playersTooltip;

    public FeaturedServerEntry(
            final JoinMultiplayerScreen screen, final FeaturedServers.FeaturedServer server, final int row) {
        this.screen = screen;
        this.server = server;
        this.data = server.entry();
        this.row = row;
    }

    public FeaturedServers.FeaturedServer server() {
        return server;
    }

    public ServerData serverData() {
        return data;
    }

    @Override
    public void extractContent(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final boolean hovered,
            final float partialTick) {
        final Minecraft minecraft = Minecraft.getInstance();
        // startPing moves the state out of INITIAL before queuing any work, so this starts one
        // ping per ServerData rather than one per frame.
        if (data.state() == ServerData.State.INITIAL) {
            startPing(minecraft);
        }
        // Picks up a finished Bedrock ping result for this entry.
        if (BedrockServerPing.takeRefresh(data)) {
            refreshStatus();
        }

        final Font font = minecraft.font;
        final int left = getContentX();
        final int top = getContentY();
        final int textX = left + ICON + 3;

        // The Bedrock logo stands in for the server icon.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, UiSprites.BEDROCK_SERVER, left, top, ICON, ICON);

        // Top-right is the connection quality, as on every other row, its status text beside it.
        final int statusIconX = getContentRight() - 10 - 5;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, statusIcon(), statusIconX, top, 10, 8);
        final Component status = data.status == null ? CommonComponents.EMPTY : data.status;
        final int statusWidth = font.width(status);
        // The status text ends 5 pixels left of the icon, so its start moves left as the text
        // widens.
        final int statusX = statusIconX - statusWidth - 5;
        graphics.text(font, status, statusX, top + 1, GRAY);

        // The name, followed by the badge when there is room before the status text.
        graphics.text(font, server.name(), textX, top + 1, 0xFFFFFFFF);

        // The badge must end 4 pixels before the status text. ServerBadge falls back to its short
        // label, or draws nothing, when it does not fit.
        final int badgeMaxRight = statusX - 4;
        if (TalrorixConfig.get().showServerBadge) {
            ServerBadge.draw(
                    graphics,
                    font,
                    textX + font.width(server.name()) + 4,
                    top + 1,
                    badgeMaxRight,
                    mouseX,
                    mouseY,
                    BedrockServerPing.result(data));
        }

        // The second line is the first line of the motd.
        final int textWidth = getContentWidth() - ICON - 2;
        // The motd is wrapped to this width and only the first resulting line is drawn. The
        // subtitle below is cut the same way.
        final List<FormattedCharSequence> motd =
                font.split(data.motd == null ? CommonComponents.EMPTY : data.motd, textWidth);

        // Guards getFirst in case the split yields no lines.
        if (!motd.isEmpty()) {
            graphics.text(font, motd.getFirst(), textX, top + 12, GRAY);
        }

        // The third line is the first line of the curator's subtitle.
        graphics.text(
                font,
                font.split(server.subtitleText(), textWidth).stream().findFirst().orElse(FormattedCharSequence.EMPTY),
                textX,
                top + 12 + 9,
                GRAY);

        // The hit box is the 10 by 8 status icon, inclusive on every edge. The players hover
        // applies only when the pointer is not over the icon.
        if (mouseX >= statusIconX
                && mouseX <= statusIconX + 10
                && mouseY >= top
                && mouseY <= top + 8) {
            graphics.setTooltipForNextFrame(statusTooltip, mouseX, mouseY);
        } else if (playersTooltip != null
                && !playersTooltip.isEmpty()
                && mouseX >= statusX
                && mouseX <= statusX + statusWidth
                && mouseY >= top
                && mouseY <= top - 1 + 9) {
            graphics.setTooltipForNextFrame(
                    playersTooltip.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
        }

        // On hover the icon is dimmed and overlaid with the join sprite. The highlighted sprite
        // and the pointing-hand cursor appear only where mouseOverRightHalf agrees, which is the
        // same test mouseClicked uses to join.
        if (hovered) {
            graphics.fill(left, top, left + ICON, top + ICON, ICON_HOVER);
            if (mouseOverRightHalf(mouseX - left, mouseY - top, ICON)) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, UiSprites.JOIN_HIGHLIGHTED, left, top, ICON, ICON);
                graphics.requestCursor(CursorTypes.POINTING_HAND);
            } else {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, UiSprites.JOIN, left, top, ICON, ICON);
            }
        }
    }

    /**
     * Pings the featured address through the screen's pinger, off the render thread; a failure
     * marks the entry unreachable.
     */
    private void startPing(final Minecraft minecraft) {
        // Set before the task is queued, so the next frame already sees PINGING. The motd and
        // status are blanked so nothing stale shows while waiting.
        data.setState(ServerData.State.PINGING);
        data.motd = CommonComponents.EMPTY;
        data.status = CommonComponents.EMPTY;
        DebugStats.inc("frontend.featuredPings");
        // The ping runs off the render thread. The success callback marks the state SUCCESSFUL and
        // posts refreshStatus back through minecraft.execute, so the cached tooltip fields are
        // written on the client thread.
        Util.nonCriticalIoPool().execute(() -> {
            try {
                screen.getPinger()
                        .pingServer(
                                data,
                                () -> {},
                                () -> {
                                    data.setState(ServerData.State.SUCCESSFUL);
                                    minecraft.execute(this::refreshStatus);
                                },
                                EventLoopGroupHolder.remote(minecraft.options.useNativeTransport()));
            } catch (final Exception exception) {
                // An exception thrown while starting the ping stays inside the pool task, and the
                // entry is handed to BedrockServerPing.unreachable instead.
                BedrockServerPing.unreachable(data, false);
            }
        });
    }

    /**
     * INCOMPATIBLE shows the same ping bars as SUCCESSFUL, in line with how refreshStatus and
     * getNarration group the two states.
     */
    private Identifier statusIcon() {
        return switch (data.state()) {
            case INITIAL, PINGING -> UiSprites.pinging(Util.getMillis(), row);
            case UNREACHABLE -> UiSprites.UNREACHABLE;
            case SUCCESSFUL, INCOMPATIBLE -> UiSprites.pingBars(data.ping);
        };
    }

    /**
     * Rebuilds both cached tooltips from the current state. It runs from extractContent when
     * takeRefresh reports a Bedrock result, or from the ping's success callback. With a Bedrock
     * result the players list comes from hoverLines, otherwise from the vanilla player list.
     */
    private void refreshStatus() {
        playersTooltip = null;
        switch (data.state()) {
            case INITIAL, PINGING -> statusTooltip = PINGING;
            case UNREACHABLE -> statusTooltip = NO_CONNECTION;
            case SUCCESSFUL, INCOMPATIBLE -> {
                statusTooltip = Component.translatable("multiplayer.status.ping", data.ping);
                final BedrockPinger.PingResult result = BedrockServerPing.result(data);
                playersTooltip = result == null ? data.playerList : hoverLines(result);
            }
        }
    }

    /** The hover's lines, from the same resolution the join uses. */
    static List<Component> hoverLines(final BedrockPinger.PingResult result) {
        return BedrockServerPing.details(result, true, BedrockServerPing.joinVia(result));
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // A click on the join arrow over the icon joins at once.
        if (mouseOverRightHalf((int) event.x() - getContentX(), (int) event.y() - getContentY(), ICON)) {
            join();
            return true;
        }

        // A double click elsewhere joins but still falls through to super, so the list handles the
        // click as well.
        if (doubleClick) {
            join();
        }

        return super.mouseClicked(event, doubleClick);
    }

    /** A selection key joins, like a double click. */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.isSelection()) {
            join();
            // Returning true consumes the key, so the list does not act on it again.
            return true;
        }

        return super.keyPressed(event);
    }

    /**
     * Counts the join in DebugStats, then lets the screen connect with this row's ServerData, the
     * object the ping has been updating.
     */
    public void join() {
        DebugStats.inc("frontend.featuredJoins");
        screen.join(data);
    }

    @Override
    public Component getNarration() {
        // Parts are joined with the narration separator in a fixed order: the name to select, the
        // featured label, the subtitle, then state-specific status.
        final MutableComponent narration = Component.empty();
        narration.append(Component.translatable("narrator.select", server.name()));
        narration.append(CommonComponents.NARRATION_SEPARATOR).append(FEATURED);
        narration.append(CommonComponents.NARRATION_SEPARATOR).append(server.subtitleText());
        narration.append(CommonComponents.NARRATION_SEPARATOR);

        switch (data.state()) {
            case INITIAL, PINGING -> narration.append(PINGING);
            case UNREACHABLE -> narration.append(NO_CONNECTION);
            case SUCCESSFUL, INCOMPATIBLE -> {
                narration.append(ONLINE);
                narration.append(CommonComponents.NARRATION_SEPARATOR);
                narration.append(Component.translatable("multiplayer.status.ping.narration", data.ping));
                narration.append(CommonComponents.NARRATION_SEPARATOR);
                narration.append(Component.translatable("multiplayer.status.motd.narration", data.motd));

                // The player count and list are spoken only when the ping filled data.players.
                if (data.players != null) {
                    narration.append(CommonComponents.NARRATION_SEPARATOR);
                    narration.append(Component.translatable(
                            "multiplayer.status.player_count.narration", data.players.online(), data.players.max()));

                    // Prefers the cached hover lines, and reads data.playerList before
                    // refreshStatus has set them.
                    final List<Component> details = playersTooltip == null ? data.playerList : playersTooltip;
                    if (!details.isEmpty()) {
                        narration.append(CommonComponents.NARRATION_SEPARATOR);
                        narration.append(ComponentUtils.formatList(details, Component.literal(", ")));
                    }
                }
            }
        }

        return narration;
    }

    @Override
    protected boolean matches(final ServerSelectionList.Entry other) {
        // Rows match by their FeaturedServer record, whose equals compares every component. Two
        // rows for the same curated entry therefore match even with different ServerData or row
        // numbers.
        return other instanceof final FeaturedServerEntry entry && entry.server.equals(server);
    }
}
