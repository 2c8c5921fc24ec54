package dev.talrorix.ui.server;

import dev.talrorix.bedrock.BedrockPinger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The "Bedrock" badge drawn beside a server row's name, marking a server joined over Bedrock.
 *
 * <p>Its border turns to a warning colour when the ping reported a join caveat or a newer
 * protocol, and hovering it shows a tooltip with the details.
 */
public final class ServerBadge {
    private static final int BORDER = 0xFF2A7F86;

    /** The border used when there is a warning to show. */
    private static final int WARNING_BORDER = 0xFFD9A400;

    private static final int FILL = 0xFF0D2B30;
    private static final int TEXT = 0xFF8FE9DE;
    private static final int HEIGHT = 11;

    private static final Component FULL = Component.translatableWithFallback("talrorix.ui.server.badge", "Bedrock");
    private static final Component SHORT =
            Component.translatableWithFallback("talrorix.ui.server.badge.short", "BE");

    private ServerBadge() {}

    /**
     * @param textY the baseline row of the label; the badge is {@value #HEIGHT} pixels tall.
     * @param maxRight the column the badge may not pass; the full name first, then the short form,
     *     and then nothing.
     * @return where the badge ends, or the given {@code x} when nothing was drawn.
     */
    public static int draw(
            final GuiGraphicsExtractor graphics,
            final Font font,
            final int x,
            final int textY,
            final int maxRight,
            final int mouseX,
            final int mouseY,
            final BedrockPinger.PingResult result) {
        final BedrockServerPing.JoinVia via = result == null ? null : BedrockServerPing.joinVia(result);
        // via is null only when result is null, and the && keeps via from being read then.
        final boolean warn = result != null && (via.warning() != null || BedrockServerPing.isNewer(result.protocol()));

        Component label = FULL;
        // 4 pixels of padding on each side. A 40-pixel label makes a 48-pixel badge, with its text
        // at x + 4.
        int width = font.width(label) + 8;
        if (x + width > maxRight) {
            label = SHORT;
            width = font.width(label) + 8;
            if (x + width > maxRight) {
                // Neither label fits before maxRight, so nothing is drawn and x comes back
                // unchanged.
                return x;
            }
        }

        // The badge starts two pixels above the text. textY 10 gives rows 8 to 18, with 19
        // excluded as the bottom.
        final int top = textY - 2;
        final int bottom = top + HEIGHT;
        final int right = x + width;
        final int border = warn ? WARNING_BORDER : BORDER;
        // The four border strips stop one pixel short of each end, leaving the corner pixels
        // unpainted.
        graphics.fill(x + 1, top, right - 1, top + 1, border);
        graphics.fill(x + 1, bottom - 1, right - 1, bottom, border);
        graphics.fill(x, top + 1, x + 1, bottom - 1, border);
        graphics.fill(right - 1, top + 1, right, bottom - 1, border);
        graphics.fill(x + 1, top + 1, right - 1, bottom - 1, FILL);
        // The false draws the label without a shadow.
        graphics.text(font, label, x + 4, textY, TEXT, false);

        // Half-open bounds, matching the filled area: right and bottom lie outside.
        if (mouseX >= x && mouseX < right && mouseY >= top && mouseY < bottom) {
            graphics.setTooltipForNextFrame(tooltip(result, via), mouseX, mouseY);
        }

        return right;
    }

    /**
     * What the badge says about itself, plus the version, transport and any warnings when a ping
     * result is known.
     */
    static List<FormattedCharSequence> tooltip(
            final BedrockPinger.PingResult result, final BedrockServerPing.JoinVia via) {
        final List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(Component.translatableWithFallback("talrorix.ui.server.badge.title", "Bedrock Edition server")
                .withStyle(ChatFormatting.AQUA)
                .getVisualOrderText());
        lines.add(Component.translatableWithFallback("talrorix.ui.server.badge.hint", "Joined through Talrorix")
                .withStyle(ChatFormatting.GRAY)
                .getVisualOrderText());
        // Without a ping result, only the two fixed lines show.
        if (result != null) {
            lines.add(Component.translatableWithFallback(
                            "talrorix.ui.server.badge.detail",
                            "%s via %s",
                            BedrockServerPing.versionText(result),
                            BedrockServerPing.transportName(via.transport()))
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .getVisualOrderText());
            // The join route's caveat, if it has one.
            if (via.warning() != null) {
                lines.add(via.warning().copy().withStyle(ChatFormatting.YELLOW).getVisualOrderText());
            }
            // The server speaks a newer protocol than this client knows.
            if (BedrockServerPing.isNewer(result.protocol())) {
                lines.add(Component.translatableWithFallback(
                                "talrorix.ui.server.badge.newer", "Newer than Talrorix: the join may be refused")
                        .withStyle(ChatFormatting.YELLOW)
                        .getVisualOrderText());
            }
        }
        return lines;
    }
}
