package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.hud.client.TextLines;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The modal frame shared by every form screen: a centred panel, its title, an optional
 * {@link CloseButton}, and a scrollable body pane. Subclasses supply the body ({@link #buildBody})
 * and the size ({@link #preferredWidth} / {@link #preferredHeight}, both clamped to the screen).
 * <p>
 * It also owns the one overlay this screen can layer above its own widgets - the {@link
 * DropdownPopup} list body options open - so it draws above every row and its clicks reach the list
 * and nothing behind it. Mouse, scroll and keyboard input are routed to the popup while it is open.
 */
public abstract class FormScreen extends Screen {
    /** The panel's frame. */
    protected int panelX;
    protected int panelY;
    protected int panelWidth;
    protected int panelHeight;

    /** The body pane's inner bounds - what {@link #buildBody} lays its widgets out in. */
    protected int bodyX;
    protected int bodyY;
    protected int bodyWidth;
    protected int bodyHeight;

    /** The open dropdown list, drawn last and given first claim on input; {@code null} normally. */
    @Nullable private DropdownPopup popup;
    /** The body's scrollbox, so a rebuild can keep its position. */
    @Nullable private FormScrollArea scroll;

    protected FormScreen(final Component title) {
        super(TextLines.singleLine(title));
    }

    /** The widest the panel wants to be, in GUI pixels; clamped to the screen. */
    protected int preferredWidth() {
        return BedrockStyle.PANEL_WIDTH;
    }

    /** The tallest the panel wants to be, in GUI pixels; clamped to the screen. */
    protected int preferredHeight() {
        return BedrockStyle.PANEL_HEIGHT;
    }

    /** How far in from the panel's left edge the body pane starts. */
    protected int bodyInsetLeft() {
        return 0;
    }

    /** Whether the panel carries a close button. */
    protected boolean hasCloseButton() {
        return true;
    }

    /** The title the panel shows, fitted to its width at draw time, so a long one never collides with
     *  the close button. */
    protected Component displayTitle() {
        return title;
    }

    /** Fills {@code body} with the form's widgets, narrowed to {@code width}. Re-run on every rebuild,
     *  the new layout replacing the old. */
    protected abstract void buildBody(LinearLayout body, int width);

    /** Draws the subclass's own decorations over the panel frame, beneath the widgets. */
    protected void extractPanelDecorations(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float a) {
    }

    /**
     * Where the three regions sit, in screen coordinates. Pure arithmetic, independent of any widget.
     *
     * @param paneX        the body pane's left edge
     * @param paneWidth    body pane width, scrollbar included
     * @param bodyY        body pane top
     * @param bodyHeight   body pane height
     * @param contentWidth the widest a body widget may be: the pane's viewport, kept a little short
     *                     so no widget rides under the scrollbar
     */
    record Geometry(
        int panelX,
        int panelY,
        int panelWidth,
        int panelHeight,
        int paneX,
        int paneWidth,
        int bodyY,
        int bodyHeight,
        int contentWidth) {

        /**
         * Worked example: a 427 x 240 screen, preferred 225 x 200, inset 0, gives a 225 x 200
         * panel at (101, 20), pane x 111 and width 205, body y 43 and height 167, viewport 198 and
         * content width 194. A screen narrower than 120 px gets a panel as wide as the whole
         * screen.
         */
        static Geometry of(final int screenWidth, final int screenHeight, final int preferredWidth,
                final int preferredHeight, final int bodyInsetLeft) {
            // At least 120 x 80 (or the whole screen), otherwise the preferred size less a 4 px margin.
            final int width = Math.max(Math.min(120, screenWidth), Math.min(preferredWidth, screenWidth - 4));
            final int height = Math.max(Math.min(80, screenHeight), Math.min(preferredHeight, screenHeight - 4));
            final int x = (screenWidth - width) / 2;
            final int y = (screenHeight - height) / 2;

            // 8 px side margins, a 2 px frame, a 23 px title band and a 5 px scrollbar.
            final int interiorWidth = width - 2 * BedrockStyle.SIDE;
            final int paneX = x + BedrockStyle.SIDE + 2 + bodyInsetLeft;
            // Floored at 45 px, so on a very narrow panel the pane can run past the interior
            // rather than shrink further.
            final int paneWidth = Math.max(45, interiorWidth - 4 - bodyInsetLeft);
            final int bodyY = y + BedrockStyle.TITLE_BAR;
            // The 8 px is the bottom margin and the 2 px the frame; the pane never drops below 20
            // px tall.
            final int bodyHeight = Math.max(20, height - BedrockStyle.TITLE_BAR - BedrockStyle.BOTTOM - 2);
            final int viewport = paneWidth - 2 - BedrockStyle.SCROLL_BAR;
            final int contentWidth = Math.max(36, viewport - 4);
            return new Geometry(x, y, width, height, paneX, paneWidth, bodyY, bodyHeight, contentWidth);
        }
    }

    @Override
    protected void init() {
        this.popup = null; // a rebuild closes the list (it precomputed its positions)

        final Geometry geometry = Geometry.of(this.width, this.height, preferredWidth(), preferredHeight(),
            bodyInsetLeft());
        this.panelX = geometry.panelX();
        this.panelY = geometry.panelY();
        this.panelWidth = geometry.panelWidth();
        this.panelHeight = geometry.panelHeight();
        this.bodyX = geometry.paneX();
        this.bodyY = geometry.bodyY();
        // Holds the content width, not the pane width, so buildBody lays out inside the scrollbar
        // allowance.
        this.bodyWidth = geometry.contentWidth();
        this.bodyHeight = geometry.bodyHeight();

        final LinearLayout body = LinearLayout.vertical();
        buildBody(body, this.bodyWidth);
        body.arrangeElements();

        // Carry the scroll position across a rebuild/resize so a growing body does not snap the view.
        final double previous = this.scroll == null ? 0.0 : this.scroll.scrollAmount();
        // The previous amount must be read before this field is replaced, or the old position is
        // lost.
        this.scroll = new FormScrollArea(geometry.paneX(), geometry.bodyY(), geometry.paneWidth(),
            geometry.bodyHeight(), body);
        this.scroll.setScrollAmount(previous);
        addRenderableWidget(this.scroll);

        if (hasCloseButton()) {
            // The button is 21 px wide and sits 2 px in from the right edge. The 25 px title
            // reserve in extractRenderState is sized to clear it.
            addRenderableWidget(new CloseButton(this.panelX + this.panelWidth - CloseButton.SIZE - 2,
                this.panelY + 1, this::onClose));
        }
    }

    /** Rebuilds the widgets for the current window size, so the panel re-centres. */
    protected void relayout() {
        // rebuildWidgets runs init again, which also closes any open list and keeps the body's
        // scroll position.
        rebuildWidgets();
    }

    /** Focuses a body {@code widget} along with the route to it through the body's scroll area. */
    protected void focusInBody(@Nullable final GuiEventListener widget) {
        if (widget == null || this.scroll == null) {
            return;
        }
        // The path runs widget, scroll area, screen, so focus lands on a widget nested inside the
        // scroll area.
        changeFocus(ComponentPath.path(widget, this.scroll, this));
    }

    /** Draws the panel frame. */
    protected void extractFrame(final GuiGraphicsExtractor graphics) {
        BedrockStyle.panel(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
    }

    /** The top of the form's title, measured from the panel's top edge. */
    protected int titleY() {
        return this.panelY + 9;
    }

    /**
     * Draws the frame and the subclass's decorations, then lets the HUD's deferred subtitles drain so
     * they keep running while the form is open.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float a) {
        extractFrame(graphics);
        extractPanelDecorations(graphics, mouseX, mouseY, a);
        this.minecraft.gui.hud.extractDeferredSubtitles();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float a) {
        // An open dropdown list covers the body, so it gets first claim on the pointer for its hover,
        // and the hover beneath is suppressed.
        final boolean overPopup = this.popup != null && this.popup.contains(mouseX, mouseY);
        super.extractRenderState(graphics, overPopup ? -1 : mouseX, overPopup ? -1 : mouseY, a);

        // The title is cut to the room between the panel's sides and the close button, so a long one
        // can never overlap the X that closes it.
        final int titleReserve = hasCloseButton() ? 25 : 8;
        // The reserve comes off both sides because the title is centred. A 225 px panel with a
        // close button leaves 175 px.
        final FormattedCharSequence title = TextFit.fit(this.font, displayTitle(),
            this.panelWidth - 2 * titleReserve);
        graphics.text(this.font, title,
            this.panelX + (this.panelWidth - this.font.width(title)) / 2, titleY(), BedrockStyle.TITLE_TEXT, false);

        if (this.popup != null) {
            // The new stratum puts the list above every widget super has just drawn.
            graphics.nextStratum();
            this.popup.extract(graphics, mouseX, mouseY);
        }
    }

    /** Lays out and shows a dropdown's list over the body, replacing any list already open. */
    void openPopup(final DropdownPopup popup) {
        // The list gets the panel interior below the title band, with the same 8 px margins and 23
        // px band as Geometry, and the full interior width rather than the pane's.
        popup.layout(this.panelX + BedrockStyle.SIDE, this.panelY + BedrockStyle.TITLE_BAR, this.panelWidth - 2 * BedrockStyle.SIDE,
            this.panelHeight - BedrockStyle.TITLE_BAR - BedrockStyle.BOTTOM);
        this.popup = popup;
    }

    /** Whether {@code owner} is the dropdown whose list is the open one, so its click toggles it shut. */
    boolean popupOpenFor(final Object owner) {
        return this.popup != null && this.popup.owner() == owner;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean isDoubleClick) {
        if (this.popup != null) {
            // While the list is open a click never reaches what lies beneath it.
            if (this.popup.mouseClicked(event)) {
                this.popup = null;
            }
            return true;
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        if (this.popup != null) {
            // Scroll the list; keep the body behind it from scrolling too, or the page drifts under it.
            this.popup.mouseScrolled(scrollY);
            return true;
        }
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        // A row that declines the wheel still scrolls the page - the whole form is one scroll.
        return this.scroll != null && this.scroll.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (this.popup != null) {
            // Swallow the keyboard while the list is open, so nothing behind it reacts to the keys.
            if (this.popup.keyPressed(event)) {
                this.popup = null;
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while a form is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
