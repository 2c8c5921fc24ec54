/*
 * Shows the server's resource pack offer and asks whether to use it before anything is applied.
 * The constructor copies the offers and sums their sizes once. init wraps the intro text and
 * places the buttons under the pack list. Each frame then draws the title, the intro, up to eight
 * pack rows and a size summary. The three buttons, Esc and a session that ends while the screen is
 * open all report through the single callback as an Answer, and the screen leaves what happens
 * next to that callback.
 */
package dev.talrorix.translate.pack;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.ServerTarget;
import dev.talrorix.session.SessionManager;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** Confirmation shown before server resource packs are used or downloaded. */
public final class PackPromptScreen extends Screen {

    /**
     * ACCEPT, DECLINE and CANCEL come from the three buttons, and Esc also gives DECLINE through
     * onClose. GONE comes from tick when the session ends.
     */
    public enum Answer { ACCEPT, DECLINE, CANCEL, GONE }

    private final @Nullable Screen parent;
    private final @Nullable TalrorixSession session;
    private final ServerTarget target;
    private final boolean required;
    private final List<PackNegotiation.Offer> offers;
    private final Consumer<Answer> callback;
    private final long downloadBytes;
    private final long totalBytes;

    /**
     * Stays empty until init runs, so top() and listTop() treat the intro as zero lines before the
     * first layout.
     */
    private List<FormattedCharSequence> introLines = List.of();

    PackPromptScreen(@Nullable Screen parent, @Nullable TalrorixSession session, ServerTarget target,
                     boolean required, List<PackNegotiation.Offer> offers, Consumer<Answer> callback) {
        super(Component.translatableWithFallback("talrorix.pack.prompt.title", "Server Resource Packs"));
        this.parent = parent;
        this.session = session;
        this.target = target;
        this.required = required;
        // Sizes are summed over the caller's list, but only this copy is kept for rendering.
        this.offers = List.copyOf(offers);
        this.callback = callback;
        long download = 0;
        long total = 0;
        for (PackNegotiation.Offer offer : offers) {
            // A negative pack size counts as zero. Every offer adds to the total, and only offers
            // that are not cached add to the download figure. For example, packs of 2 MB (cached)
            // and 3 MB (not cached) give a total of 5 MB and a download of 3 MB.
            total += Math.max(0, offer.entry.getPackSize());
            if (!offer.wasCached) download += Math.max(0, offer.entry.getPackSize());
        }
        this.downloadBytes = download;
        this.totalBytes = total;
    }

    public @Nullable Screen parent() {
        return parent;
    }

    Component intro() {
        // The count argument is the number of offers, so a required prompt for three packs reads
        // "... its 3 resource pack(s)".
        return required
                ? Component.translatableWithFallback("talrorix.pack.prompt.forced",
                        "%s asks every player to use its %s resource pack(s). You can still join without them, but parts of the server may look broken.",
                        target.name(), offers.size())
                : Component.translatableWithFallback("talrorix.pack.prompt.recommended",
                        "%s recommends %s resource pack(s).", target.name(), offers.size());
    }

    @Override
    protected void init() {
        // This must run before listTop() is used below, because the list position depends on how
        // many lines the intro wraps to. The wrap width is at least 100 pixels.
        introLines = font.split(intro(), Math.max(100, width - 50));
        // The list shows at most MAX_ROWS rows, plus one 12-pixel line when more exist. For 10
        // offers this is 8*12+12 = 108. extractRenderState repeats this formula, so the two must
        // change together.
        int listHeight = Math.min(offers.size(), MAX_ROWS) * ROW_HEIGHT + (offers.size() > MAX_ROWS ? 12 : 0);
        // Buttons sit 30 pixels below the list but never lower than 52 pixels above the bottom.
        // For example, with listTop 67 and 10 offers on a screen 240 high, 67+108+30 = 205 is
        // capped to 188. That puts the cancel row at 212–232.
        int buttonsY = Math.min(height - 52, listTop() + listHeight + 30);
        int buttonWidth = 150;
        // The accept label shows the download size only when some offer is not cached. Otherwise
        // nothing needs fetching and the label is "Use packs".
        Component accept = downloadBytes > 0
                ? Component.translatableWithFallback("talrorix.pack.prompt.download", "Download (%s)", size(downloadBytes))
                : Component.translatableWithFallback("talrorix.pack.prompt.use", "Use packs");
        addRenderableWidget(Button.builder(accept, b -> callback.accept(Answer.ACCEPT))
                .bounds(this.width / 2 - buttonWidth - 4, buttonsY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatableWithFallback(
                "talrorix.pack.prompt.decline", "Join without packs"), b -> callback.accept(Answer.DECLINE))
                .bounds(this.width / 2 + 4, buttonsY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> callback.accept(Answer.CANCEL))
                .bounds(this.width / 2 - 50, buttonsY + 24, 100, 20).build());
    }

    private int top() {
        // The block starts 100 pixels above the vertical centre and moves up by half the height of
        // each extra intro line, but never above y = 10. For example, height 240, 3 lines and a
        // line height of 9 give 120-100-9 = 11.
        return Math.max(10, this.height / 2 - 100 - Math.max(0, introLines.size() - 1) * font.lineHeight / 2);
    }

    private int listTop() {
        // The list starts below the title (20), the intro lines (line height + 1 each) and a
        // 6-pixel gap. Continuing the example above: 11+20+30+6 = 67.
        return top() + 20 + introLines.size() * (font.lineHeight + 1) + 6;
    }

    private static final int ROW_HEIGHT = 12;
    private static final int MAX_ROWS = 8;

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        int y = top();
        graphics.centeredText(font, title, width / 2, y, 0xFFFFFFFF);
        y += 14;
        for (FormattedCharSequence line : introLines) {
            graphics.centeredText(font, line, width / 2, y, 0xFFAAAAAA);
            y += font.lineHeight + 1;
        }

        int listTop = listTop();
        int left = width / 2 - 150;
        int right = width / 2 + 150;
        // This darkened backdrop spans the same height as the rows plus the overflow line, padded
        // by 4 pixels to the sides and 3 pixels above.
        graphics.fill(left - 4, listTop - 3, right + 4,
                listTop + Math.min(offers.size(), MAX_ROWS) * ROW_HEIGHT
                        + (offers.size() > MAX_ROWS ? 12 : 0) + 1,
                0x80000000);
        for (int i = 0; i < Math.min(offers.size(), MAX_ROWS); i++) {
            PackNegotiation.Offer offer = offers.get(i);
            int rowY = listTop + i * ROW_HEIGHT;
            // A blank or missing name falls back to "Pack " followed by the first eight characters
            // of the pack id.
            String name = offer.name != null && !offer.name.isBlank() ? offer.name
                    : Component.translatableWithFallback("talrorix.pack.prompt.unnamed",
                            "Pack %s", shortId(offer)).getString();
            MutableComponent details = Component.literal(size(Math.max(0, offer.entry.getPackSize())));
            if (offer.wasCached) {
                details.append(" ").append(Component.translatableWithFallback(
                        "talrorix.pack.prompt.cached", "downloaded").withStyle(ChatFormatting.GREEN));
            }
            if (offer.encrypted) {
                details.append(" ").append(Component.translatableWithFallback(
                        "talrorix.pack.prompt.encrypted", "encrypted").withStyle(ChatFormatting.DARK_GRAY));
            }
            int detailsWidth = font.width(details);
            // The name is cut to the width left after the right-aligned details and an 8-pixel gap
            // inside the 300-pixel list, so it never overlaps the size or the tags.
            graphics.text(font, font.plainSubstrByWidth(name, right - left - detailsWidth - 8),
                    left, rowY, 0xFFFFFFFF);
            graphics.text(font, details, right - detailsWidth, rowY, 0xFFAAAAAA);
        }
        if (offers.size() > MAX_ROWS) {
            graphics.text(font, Component.translatableWithFallback("talrorix.pack.prompt.more",
                            "and %s more", offers.size() - MAX_ROWS),
                    left, listTop + MAX_ROWS * ROW_HEIGHT, 0xFFAAAAAA);
        }

        // The summary line sits 6 pixels below the list area, measured the same way as in init.
        int totalY = listTop + Math.min(offers.size(), MAX_ROWS) * ROW_HEIGHT
                + (offers.size() > MAX_ROWS ? 12 : 0) + 6;
        Component total = downloadBytes > 0
                ? Component.translatableWithFallback("talrorix.pack.prompt.total",
                        "Total %s, %s to download", size(totalBytes), size(downloadBytes))
                : Component.translatableWithFallback("talrorix.pack.prompt.total_cached",
                        "Total %s, already downloaded", size(totalBytes));
        graphics.centeredText(font, total, width / 2, totalY, 0xFFFFFF55);
    }

    @Override
    public void tick() {
        super.tick();
        // This is checked on every tick. A null session never counts as ended, so such a prompt
        // only closes through its buttons or Esc.
        if (sessionEnded(session)) callback.accept(Answer.GONE);
    }

    /** True once the session behind the prompt has closed or is no longer the current one. */
    static boolean sessionEnded(@Nullable TalrorixSession session) {
        // Either the session has closed, or another session has become current through
        // SessionManager.
        return session != null && (session.isClosed() || SessionManager.current() != session);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Closing, including Esc, is reported as a decline rather than handled by the base Screen.
        callback.accept(Answer.DECLINE);
    }

    private static String shortId(PackNegotiation.Offer offer) {
        String id = offer.entry.getPackId().toString();
        return id.substring(0, 8);
    }

    static String size(long bytes) {
        // Binary units are used. KB uses integer division and MB/GB use one or two decimals: 1023
        // gives "1023 B", 1536 gives "1 KB" and 1572864 gives "1.5 MB". Locale.ROOT keeps the
        // decimal point as '.' in every locale.
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format(Locale.ROOT, "%d KB", bytes / 1024);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576D);
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1_073_741_824D);
    }
}
