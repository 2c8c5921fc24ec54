/*
 * Shows a scrolling column of social rows (the signed-in account's card, section labels, notes,
 * friends, realms and button rows) inside a framed panel, and turns clicks, double-clicks and
 * selection keys on friend and realm rows into join requests sent to a Host. The caller first
 * calls place() to set the column and panel bounds, then show() with rows it has built, and
 * message() for the text drawn when the list is empty. Selection is kept across show() calls by a
 * string key per row, and every selection change is reported back through Host.selectionChanged().
 * The static helpers at the end build the status lines, tags, tooltips and narration text that
 * rows draw.
 */
package dev.talrorix.social.ui;

import dev.talrorix.account.Account;
import dev.talrorix.account.AccountManager;
import dev.talrorix.social.Friend;
import dev.talrorix.social.FriendWorld;
import dev.talrorix.social.FriendsList;
import dev.talrorix.social.Realm;
import dev.talrorix.social.RealmsList;
import dev.talrorix.social.SocialEndpoints;
import dev.talrorix.social.SocialText;
import dev.talrorix.ui.widget.AccountFaces;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.LoadingDotsText;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * The row list of the social screen: friends and realms with an avatar, status lines, and a right-edge "join" cell on
 * rows that have a world.
 *
 * <p>It is driven from the outside: {@link #show(List)} receives rows the caller built.
 */
final class FriendsListWidget extends ObjectSelectionList<FriendsListWidget.Item> {
    static final int CARD_HEIGHT = 36;
    static final int WORLD_ROW_HEIGHT = 40;
    // Height of a row without a world.
    static final int ROW_HEIGHT = 36;
    static final int LABEL_HEIGHT = 14;
    static final int GAP = 4;
    static final int CELL = 36;
    static final int PICTURE = 24;
    static final int TEXT_X = 35;
    static final int ACTION_HEIGHT = 22;

    /**
     * What the list reaches back to the screen for. The list knows rows and heights; the screen knows what a join
     * means.
     */
    interface Host {
        /**
         * Called after each selection change made through show(), select() or setSelected(), so
         * the screen can refresh whatever depends on the selected row.
         */
        void selectionChanged();

        /**
         * While this returns true, canJoin() on every friend and realm row is false, so no row
         * sends another join request.
         */
        boolean joining();

        void join(FriendsList.Row row);

        /**
         * Empty by default, so a host that shows no realm rows does not have to implement it;
         * realm rows still consume the click.
         */
        default void joinRealm(RealmsList.Row row) {
        }
    }

    /**
     * The screen that receives join requests and selection changes.
     */
    private final Host tab;

    // Where the row column sits, set by place().
    private int cardLeft;
    /**
     * Used for row width and message wrapping until place() sets the real value.
     */
    private int cardWidth = 305;
    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;

    // What to show when there are no rows.
    private Component messageTitle;
    private Component messageBody;
    private boolean loading;

    /**
     * Key of a row that select() asked for before such a row existed; show() selects that row once
     * it appears and then clears this.
     */
    private String wantedKey;

    FriendsListWidget(Minecraft minecraft, Host host) {
        super(minecraft, 0, 0, 0, ROW_HEIGHT);
        // Short list in a tall box: center-listing moves the whole column with the count, and the first header with it.
        this.tab = host;
        this.centerListVertically = false;
    }

    /** Where this column sits. Called before {@link #show}, since it changes how wide the rows are. */
    void place(int cardLeft, int cardWidth, int panelLeft, int panelTop, int panelRight, int panelBottom) {
        this.cardLeft = cardLeft;
        this.cardWidth = cardWidth;
        this.panelLeft = panelLeft;
        this.panelTop = panelTop;
        this.panelRight = panelRight;
        this.panelBottom = panelBottom;
        // The list area sits inside the one-pixel frame, with a small inset at top and bottom, and
        // its height never goes negative. With a panel from 10 to 320 across and 20 to 220 down,
        // the list gets width 308, height 194, at x 11 and y 23.
        this.updateSizeAndPosition(panelRight - panelLeft - 2, Math.max(0, panelBottom - panelTop - 6), panelLeft + 1, panelTop + 3);
    }

    /** Replaces the rows, keeping both the scroll position and the selection when the key is still present. */
    void show(List<Item> rows) {
        // A key waiting from select() wins over the current selection. This is read before
        // clearEntries(), because the old row objects are gone after it.
        String keep = wantedKey != null ? wantedKey : (getSelected() == null ? null : getSelected().key());
        double scroll = scrollAmount();
        this.clearEntries();
        Item kept = null;
        for (Item row : rows) {
            // Each row brings its own height, which is how rows of different sizes share one list.
            this.addEntry(row, row.height);
            if (keep != null && keep.equals(row.key())) {
                kept = row;
            }
        }
        if (kept != null) {
            wantedKey = null;
            // Calls the superclass directly so the override's selectable check and its callback
            // are skipped; the host is told once, below, whether or not anything was kept.
            super.setSelected(kept);
        }
        // Restores the old offset so a refresh of the rows does not jump the view back to the top.
        this.setScrollAmount(scroll);
        tab.selectionChanged();
    }

    /** What to draw when there are no rows: sign-in, loading, empty, no-results. */
    void message(Component title, Component body, boolean loading) {
        this.messageTitle = title;
        this.messageBody = body;
        this.loading = loading;
    }

    int messageBottom(Font font) {
        // The bottom edge of the empty-list message, from the same layout the drawing uses, so the
        // caller can place things below it.
        return messageTop(font) + messageHeight(font);
    }

    /**
     * Adds up the same pieces extractWidgetRenderState draws: one label height for the title, ten
     * pixels per wrapped body line, one label height for the dots. A title, a body that wraps to
     * two lines and loading give 14 + 20 + 14 = 48.
     */
    private int messageHeight(Font font) {
        int height = 0;
        if (messageTitle != null) {
            height += LABEL_HEIGHT + 0;
        }
        if (messageBody != null) {
            height += font.split(messageBody, messageWidth()).size() * 10;
        }
        if (loading) {
            height += LABEL_HEIGHT;
        }
        return height;
    }

    private int messageTop(Font font) {
        int panel = panelBottom - panelTop;
        // Centered, but never closer than 8 to the top of the panel.
        return panelTop + Math.max(8, (panel - messageHeight(font) - LABEL_HEIGHT - 14) / 2);
    }

    private int messageWidth() {
        // At most 260 and at least 60 wide. A card 305 wide gives min(289, 260) = 260; a card 50
        // wide gives 34, raised to 60.
        return Math.max(60, Math.min(cardWidth - 16, 260));
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractWidgetRenderState(graphics, mouseX, mouseY, a);
        // The message is only drawn over an empty list, and only when at least one of title, body
        // or loading is set.
        if (!this.children().isEmpty() || (messageTitle == null && messageBody == null && !loading)) {
            return;
        }
        Font font = minecraft.font;
        // The message is centered on the card column, not on the whole panel.
        int cx = cardLeft + cardWidth / 2;
        int y = messageTop(font);
        if (messageTitle != null) {
            graphics.text(font, messageTitle, cx - font.width(messageTitle) / 2, y, OreUi.TEXT, false);
            y += LABEL_HEIGHT + 0;
        }
        if (messageBody != null) {
            for (FormattedCharSequence line : font.split(messageBody, messageWidth())) {
                graphics.text(font, line, cx - font.width(line) / 2, y, OreUi.TEXT_SECONDARY, false);
                y += 10;
            }
        }
        if (loading) {
            // The dots animate from the current clock, so they change from frame to frame without
            // any stored state.
            String dots = LoadingDotsText.get(Util.getMillis());
            graphics.text(font, dots, cx - font.width(dots) / 2, y + 4, OreUi.TEXT_PLACEHOLDER, false);
        }
    }

    // ---- Selection ----

    FriendsList.Row selectedRow() {
        Item selected = getSelected();
        // Null when nothing is selected or when the selection is not a friend row.
        return selected instanceof FriendItem row ? row.row : null;
    }

    RealmsList.Row selectedRealm() {
        Item selected = getSelected();
        return selected instanceof RealmItem row ? row.row : null;
    }

    /** Selects by key, or remembers it until a row with that key is shown. */
    void select(String key) {
        // Only rows already shown can be selected here; if none has the key, the key is stored and
        // show() selects the matching row later.
        for (Item row : children()) {
            if (key.equals(row.key())) {
                super.setSelected(row);
                // Brings the found row into view, since it may be below the visible part of the
                // list.
                scrollToEntry(row);
                tab.selectionChanged();
                return;
            }
        }
        wantedKey = key;
    }

    boolean isEmpty() {
        return this.children().isEmpty();
    }

    @Override
    public void setSelected(Item selected) {
        // Rows that are not selectable select nothing.
        super.setSelected(selected == null || selected.selectable() ? selected : null);
        tab.selectionChanged();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // An empty list does not take the pointer.
        return !this.children().isEmpty() && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public int getRowLeft() {
        return this.cardLeft;
    }

    @Override
    public int getRowWidth() {
        return this.cardWidth;
    }

    @Override
    protected int scrollBarX() {
        // The scrollbar sits just right of the card column rather than at the panel's edge.
        return this.cardLeft + this.cardWidth + 2;
    }

    @Override
    protected Item nextEntry(ScreenDirection direction) {
        // Keyboard navigation steps over labels, notes and the self card, landing only on rows
        // that can be selected.
        return nextEntry(direction, Item::selectable);
    }

    @Override
    protected void extractListBackground(GuiGraphicsExtractor graphics) {
        // A one-pixel outline is made by filling the whole panel and then filling the inside with
        // the panel color.
        graphics.fill(panelLeft, panelTop, panelRight, panelBottom, OreUi.OUTLINE);
        graphics.fill(panelLeft + 1, panelTop + 1, panelRight - 1, panelBottom - 1, OreUi.PANEL);
    }

    @Override
    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
    }

    @Override
    protected void extractSelection(GuiGraphicsExtractor graphics, Item entry, int outlineColor) {
        // The selected row gets a focus ring in extractListItems instead.
    }

    @Override
    protected void extractListItems(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // The rings are drawn after the rows, so a ring is not covered by the row it surrounds.
        super.extractListItems(graphics, mouseX, mouseY, a);
        // Ring around the selected row, drawn over it.
        Item selected = getSelected();
        if (selected instanceof FriendItem row) {
            // A friend ring uses the row's drawn height, not its list height, which has the gap
            // added or one pixel taken off, so the ring fits the card itself.
            OreUi.focusRing(graphics, row.getX(), row.getY(), row.getWidth(), row.rowHeight);
        } else if (selected instanceof RealmItem row) {
            OreUi.focusRing(graphics, row.getX(), row.getY(), row.getWidth(), WORLD_ROW_HEIGHT);
        } else if (selected instanceof ActionItem row) {
            OreUi.focusRing(graphics, row.getX(), row.getY(), row.getWidth(), ACTION_HEIGHT);
        }
    }

    @Override
    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // No bar is drawn when the rows fit in the list.
        if (!this.scrollable()) {
            return;
        }
        OreUi.scrollbar(
                graphics,
                this.scrollBarX(),
                this.getY(),
                this.getBottom(),
                this.scrollBarY(),
                this.scrollerHeight()
        );
    }

    // ---- Rows ----

    abstract static class Item extends ObjectSelectionList.Entry<Item> {
        /**
         * The list slot height given to addEntry, which may differ from the height the row draws.
         */
        final int height;

        Item(int height) {
            this.height = height;
        }

        boolean selectable() {
            // Rows are not selectable by default; subclasses that take selection and clicks return
            // true.
            return false;
        }

        String key() {
            // Null means the row cannot be picked out by show() or select().
            return null;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only selectable rows take the click.
            return selectable();
        }
    }

    /** The signed-in account's own card. Not a selectable row. */
    final class SelfCard extends Item {
        private final String name;
        private final Account account;

        SelfCard(String name, Account account) {
            // Takes a world-row slot but draws a CARD_HEIGHT card, leaving the difference empty
            // below it.
            super(WORLD_ROW_HEIGHT);
            this.name = name;
            this.account = account;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float a) {
            Font font = FriendsListWidget.this.minecraft.font;
            int left = this.getX();
            int top = this.getY();
            OreUi.card(graphics, left, top, this.getWidth(), CARD_HEIGHT, false);

            int pictureY = top + 4 + 1;
            graphics.fill(left + 4 + 1, pictureY, left + 4 + 1 + PICTURE + 2, pictureY + PICTURE + 2, OreUi.OUTLINE);
            AccountFaces.draw(graphics, account, left + 4 + 2, pictureY + 1, PICTURE);
            OreUi.dot(graphics, left + TEXT_X - 10, pictureY);

            int textWidth = this.getWidth() - TEXT_X - 6;
            // The "you" line is cut to fit the text area so a long name does not run off the card.
            graphics.text(font, font.plainSubstrByWidth(SocialText.get("talrorix.social.you", name).getString(), textWidth), left + TEXT_X, top + 10, OreUi.TEXT, false);
            graphics.text(font, SocialText.get("talrorix.social.presence.online"), left + TEXT_X, top + 20, OreUi.TEXT_SECONDARY, false);
        }

        @Override
        public Component getNarration() {
            return CommonComponents.joinForNarration(SocialText.get("talrorix.social.you", name), SocialText.get("talrorix.social.presence.online"));
        }
    }

    /** A section heading. */
    final class Label extends Item {
        private final Component text;
        private final int fill;
        private final int textColor;

        Label(Component text, int fill, int textColor) {
            super(LABEL_HEIGHT);
            this.text = text;
            this.fill = fill;
            this.textColor = textColor;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float a) {
            Font font = FriendsListWidget.this.minecraft.font;
            // The mark follows the text width, capped by the row.
            int markWidth = Math.min(this.getWidth() - 8, font.width(text) + 10);
            OreUi.sectionLabel(graphics, this.getX(), this.getY(), this.getWidth(), markWidth, this.fill);
            graphics.text(font, text, this.getX() + 5, this.getY() + 4, textColor, false);
        }

        @Override
        public Component getNarration() {
            return text;
        }
    }

    /** Wrapped lines of text; not a selectable row. */
    final class Note extends Item {
        private final List<FormattedCharSequence> lines;
        private final Component text;

        Note(Component text, List<FormattedCharSequence> lines) {
            // Ten pixels per wrapped line plus six of padding; two lines make a row 26 tall.
            super(lines.size() * 10 + 2 + 4);
            this.text = text;
            this.lines = lines;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float a) {
            // The lines were wrapped by the caller; this only draws them, ten pixels apart.
            int y = this.getY() + 1;
            for (FormattedCharSequence line : lines) {
                graphics.text(FriendsListWidget.this.minecraft.font, line, this.getX() + 2, y, OreUi.TEXT_SECONDARY, false);
                y += 10;
            }
        }

        @Override
        public Component getNarration() {
            return text;
        }
    }

    final class FriendItem extends Item {
        final FriendsList.Row row;
        private final int rowHeight;

        FriendItem(FriendsList.Row row, boolean last) {
            // Rows with a world are taller, to fit the second status line under the name.
            this(row, row.world() != null ? WORLD_ROW_HEIGHT : ROW_HEIGHT, last);
        }

        private FriendItem(FriendsList.Row row, int rowHeight, boolean last) {
            // The last row keeps a gap below it; the others overlap the next row by a pixel.
            super(last ? rowHeight + GAP : rowHeight - 1);
            this.row = row;
            this.rowHeight = rowHeight;
        }

        @Override
        boolean selectable() {
            return true;
        }

        @Override
        String key() {
            // Keyed by the friend's xuid, so the selection follows the same friend across
            // refreshes even if the row object is new.
            return "friend:" + row.friend().xuid();
        }

        boolean hasCell() {
            return row.world() != null;
        }

        boolean canJoin() {
            // Joinable only when there is a world, that world allows joining, and the host is not
            // already joining.
            return row.world() != null && row.world().joinable() && !tab.joining();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float a) {
            Font font = FriendsListWidget.this.minecraft.font;
            int left = this.getX();
            int top = this.getY();
            int width = this.getWidth();
            int height = rowHeight;

            // Hovering the join cell lights the cell, not the card.
            boolean over = hasCell() && hovered && mouseX >= left + width - CELL && mouseY < top + height;
            OreUi.card(graphics, left, top, width, height, hovered && !over);

            Friend friend = row.friend();
            // Centers the 26-pixel framed picture: a row 40 tall gives an offset of 7, a row 36
            // tall gives 5.
            int pictureY = top + (height - PICTURE - 2) / 2;
            graphics.fill(left + 4 + 1, pictureY, left + 4 + 1 + PICTURE + 2, pictureY + PICTURE + 2, OreUi.OUTLINE);
            picture(graphics, friend, left + 4 + 2, pictureY + 1);
            // Favorites get a heart in place of the online dot.
            if (friend.presence().online() || row.world() != null) {
                if (friend.favorite()) {
                    OreUi.heart(graphics, left + TEXT_X - 11, pictureY);
                } else {
                    OreUi.dot(graphics, left + TEXT_X - 10, pictureY);
                }
            }

            // With a join cell the text stops four pixels before it; without one it runs to six
            // pixels from the card edge.
            int textRight = hasCell() ? left + width - CELL - 4 : left + width - 6;
            FriendWorld world = row.world();
            int nameRight = textRight;
            // Counts only show when the capacity is positive and the player count is not negative;
            // a world at or above capacity draws them in the full color.
            String counts = world == null || world.capacity() <= 0 || world.players() < 0 ? null : SocialText.get("talrorix.social.row.players", world.players(), world.capacity()).getString();
            if (counts != null) {
                int countsLeft = textRight - font.width(counts);
                graphics.text(font, counts, countsLeft, top + 7, world.players() >= world.capacity() ? OreUi.FULL : OreUi.TEXT_SECONDARY, false);
                // The name then stops four pixels before the counts.
                nameRight = countsLeft - 4;
            }

            // Without a world there is one status line, so the name sits lower to center the pair
            // of lines in the card.
            int nameY = top + (world == null ? 10 : 7);
            drawName(graphics, font, friend, left + TEXT_X, nameY, nameRight - (left + TEXT_X));
            int textY = nameY + 10;
            for (String line : statusLines(row)) {
                graphics.text(font, ellipsize(font, line, textRight - (left + TEXT_X)), left + TEXT_X, textY, OreUi.TEXT_SECONDARY, false);
                textY += 10;
            }

            if (hasCell()) {
                joinCell(graphics, font, left + width - CELL, top, height, over, canJoin());
            }

            if (hovered && world != null) {
                // Only rows with a world have a tooltip, which also means tooltip() is only called
                // with a world present.
                graphics.setComponentTooltipForNextFrame(font, tooltip(row, over), mouseX, mouseY);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // A click in the cell is consumed even when the row cannot be joined, so it never
            // falls through to the double-click path below.
            if (hasCell() && event.x() >= this.getX() + this.getWidth() - CELL && event.y() < this.getY() + rowHeight) {
                if (canJoin()) {
                    tab.join(row);
                }
                return true;
            }
            if (doubleClick && canJoin()) {
                tab.join(row);
            }
            // Always consumed, so a click anywhere on a friend row is handled by this row.
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Enter or space joins when possible; otherwise the key goes to the default entry
            // handling.
            if (event.isSelection() && canJoin()) {
                tab.join(row);
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public Component getNarration() {
            // Reads why a row has no button: the raw status line alone says nothing about reachability.
            List<Component> parts = new ArrayList<>();
            parts.add(Component.literal(row.friend().fullName()));
            // statusLines always returns at least one line, so the first is the presence or world
            // name.
            parts.add(Component.literal(statusLines(row).getFirst()));
            FriendWorld world = row.world();
            if (world != null && world.why() != null) {
                parts.add(SocialText.get(world.why().key, versionOf(world)));
            }
            if (world != null && world.capacity() > 0) {
                parts.add(SocialText.get("talrorix.social.row.players", world.players(), world.capacity()));
            }
            if (canJoin()) {
                parts.add(SocialText.get("talrorix.social.join"));
            }
            return CommonComponents.joinForNarration(parts.toArray(Component[]::new));
        }
    }

    final class RealmItem extends Item {
        final RealmsList.Row row;

        RealmItem(RealmsList.Row row, boolean last) {
            // Realm rows always use the taller world height, and the same last-row gap or
            // one-pixel overlap as friend rows.
            super(last ? WORLD_ROW_HEIGHT + GAP : WORLD_ROW_HEIGHT - 1);
            this.row = row;
        }

        @Override
        boolean selectable() {
            return true;
        }

        @Override
        String key() {
            return row.key();
        }

        boolean canJoin() {
            return row.joinable() && !tab.joining();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float a) {
            Font font = FriendsListWidget.this.minecraft.font;
            int left = this.getX();
            int top = this.getY();
            int width = this.getWidth();
            int height = WORLD_ROW_HEIGHT;

            // Hovering the join cell lights the cell, not the card.
            boolean over = hovered && mouseX >= left + width - CELL && mouseY < top + height;
            OreUi.card(graphics, left, top, width, height, hovered && !over);

            int pictureY = top + (height - PICTURE - 2) / 2;
            graphics.fill(left + 4 + 1, pictureY, left + 4 + 1 + PICTURE + 2, pictureY + PICTURE + 2, OreUi.OUTLINE);
            // The owner's face is the selected account only for realms this account owns; other
            // realms use the owner's picture.
            Account self = row.owned() ? AccountManager.selected() : null;
            if (self != null) {
                AccountFaces.draw(graphics, self, left + 4 + 2, pictureY + 1, PICTURE);
            } else {
                // UUID.nameUUIDFromBytes gives the same UUID for the same input, so a realm's
                // fallback face stays the same on every frame; realms with no owner xuid are keyed
                // by realm id instead.
                var fallback = UUID.nameUUIDFromBytes(("xbox:" + (row.realm().ownerXuid() == null ? "realm" + row.realm().id() : row.realm().ownerXuid())).getBytes(StandardCharsets.UTF_8));
                // The owner picture URL is only passed on when the endpoint helper accepts it;
                // otherwise the face comes from the fallback UUID.
                String url = SocialEndpoints.picture(row.ownerPicture(), 64) == null ? null : row.ownerPicture();
                AccountFaces.draw(graphics, url, fallback, left + 4 + 2, pictureY + 1, PICTURE);
            }
            // The dot means players are on a realm that is neither closed nor expired.
            if (row.online() > 0 && row.why() != RealmsList.Why.CLOSED && row.why() != RealmsList.Why.EXPIRED) {
                OreUi.dot(graphics, left + TEXT_X - 10, pictureY);
            }

            // Realm rows always have a join cell, so the text always stops before it.
            int textRight = left + width - CELL - 4;

            int nameY = top + 7;
            String tag = tagText(row);
            int nameRight = textRight;
            if (tag != null) {
                int tagLeft = textRight - font.width(tag);
                graphics.text(font, tag, tagLeft, nameY, tagColor(row), false);
                nameRight = tagLeft - 4;
            }
            // A realm with no name falls back to the unknown-owner text.
            String name = row.realm().name() != null ? row.realm().name() : SocialText.get("talrorix.social.realms.row.unknown_owner").getString();
            graphics.text(font, ellipsize(font, name, nameRight - (left + TEXT_X)), left + TEXT_X, nameY, OreUi.TEXT, false);

            int lineY = nameY + 10;
            for (String line : realmLines(row)) {
                graphics.text(font, ellipsize(font, line, textRight - (left + TEXT_X)), left + TEXT_X, lineY, OreUi.TEXT_SECONDARY, false);
                lineY += 10;
            }

            joinCell(graphics, font, left + width - CELL, top, height, over, canJoin());

            if (hovered) {
                // The join line only tops the tooltip when the pointer is on the cell and the
                // realm can be joined now.
                graphics.setComponentTooltipForNextFrame(font, realmTooltip(row, over && canJoin()), mouseX, mouseY);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // As with friend rows, the cell swallows the click even when joining is not possible.
            if (event.x() >= this.getX() + this.getWidth() - CELL && event.y() < this.getY() + WORLD_ROW_HEIGHT) {
                if (canJoin()) {
                    tab.joinRealm(row);
                }
                return true;
            }
            if (doubleClick && canJoin()) {
                tab.joinRealm(row);
            }
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (event.isSelection() && canJoin()) {
                tab.joinRealm(row);
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public Component getNarration() {
            List<Component> parts = new ArrayList<>();
            parts.add(Component.literal(row.realm().name() != null ? row.realm().name() : SocialText.get("talrorix.social.realms.row.unknown_owner").getString()));
            for (String line : realmLines(row)) {
                parts.add(Component.literal(line));
            }
            // A reason replaces the online count in the narration; a negative count is left out.
            if (row.why() != null) {
                parts.add(SocialText.get(row.why().key, versionOf(row.realm())));
            } else if (row.online() >= 0) {
                parts.add(SocialText.get("talrorix.social.realms.row.online", row.online()));
            }
            if (canJoin()) {
                parts.add(SocialText.get("talrorix.social.join"));
            }
            return CommonComponents.joinForNarration(parts.toArray(Component[]::new));
        }
    }

    /** A full-width button row. */
    final class ActionItem extends Item {
        private final Component label;
        private final Runnable action;
        private final boolean enabled;

        ActionItem(Component label, Runnable action, boolean enabled) {
            // The button draws at ACTION_HEIGHT; the GAP below it is only spacing in the list.
            super(ACTION_HEIGHT + GAP);
            this.label = label;
            this.action = action;
            this.enabled = enabled;
        }

        @Override
        boolean selectable() {
            return true;
        }

        @Override
        String key() {
            // Keyed by label text, so a refresh keeps an action selected as long as its label is
            // unchanged.
            return "action:" + label.getString();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float a) {
            int left = this.getX();
            int top = this.getY();
            int width = this.getWidth();
            int height = ACTION_HEIGHT;
            boolean lit = this.enabled && hovered;
            // The bevel is built from overlapping fills: outline, light inner face, dark bottom
            // and right edges, then the card face on top.
            graphics.fill(left, top, left + width, top + height, OreUi.OUTLINE);
            graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, lit ? OreUi.BEVEL_LIGHT_HOVER : OreUi.BEVEL_LIGHT);
            graphics.fill(left + 2, top + height - 2, left + width - 1, top + height - 1, lit ? OreUi.BEVEL_DARK_HOVER : OreUi.BEVEL_DARK);
            graphics.fill(left + width - 2, top + 2, left + width - 1, top + height - 1, lit ? OreUi.BEVEL_DARK_HOVER : OreUi.BEVEL_DARK);
            graphics.fill(left + 2, top + 2, left + width - 2, top + height - 2, lit ? OreUi.CARD_HOVER : OreUi.CARD);
            Font font = FriendsListWidget.this.minecraft.font;
            // Label is centered in the button, assuming a glyph height of 8.
            graphics.text(font, this.label, left + (width - font.width(this.label)) / 2, top + (height - 8) / 2, this.enabled ? OreUi.TEXT : OreUi.TEXT_DISABLED, false);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (this.enabled) {
                this.action.run();
            }
            // Consumed even when disabled, so clicking a disabled button does nothing.
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // A disabled button still consumes the selection key, so it does not reach other
            // handlers.
            if (event.isSelection()) {
                if (this.enabled) {
                    this.action.run();
                }
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public Component getNarration() {
            return label;
        }
    }

    // ---- Text and art ----

    // The join cell at a row's right edge: a triangle above the word "join".
    static void joinCell(GuiGraphicsExtractor graphics, Font font, int left, int top, int height, boolean hovered, boolean enabled) {
        // A dark line at the left edge separates the cell from the rest of the card.
        graphics.fill(left, top + 1, left + 1, top + height - 1, OreUi.BEVEL_DARK);
        boolean lit = enabled && hovered;
        graphics.fill(left + 1, top + 1, left + CELL - 1, top + height - 1, lit ? OreUi.BEVEL_LIGHT_HOVER : OreUi.BEVEL_LIGHT);
        graphics.fill(left + 2, top + height - 2, left + CELL - 1, top + height - 1, lit ? OreUi.BEVEL_DARK_HOVER : OreUi.BEVEL_DARK);
        graphics.fill(left + CELL - 2, top + 2, left + CELL - 1, top + height - 1, lit ? OreUi.BEVEL_DARK_HOVER : OreUi.BEVEL_DARK);
        graphics.fill(left + 2, top + 2, left + CELL - 2, top + height - 2, lit ? OreUi.CARD_HOVER : OreUi.CARD);
        int color = enabled ? OreUi.TEXT : OreUi.TEXT_DISABLED;
        // Centers the triangle and label block in the cell: a row 40 tall gives (40 - 26) / 2 = 7,
        // so the triangle starts 9 below the top; a row 36 tall gives 5. The offset is never less
        // than 2.
        int glyphTop = top + 2 + Math.max(2, (height - 4 - 10 - 4 - 8) / 2);
        OreUi.triangle(graphics, left + 14, glyphTop, color);
        Component label = SocialText.get("talrorix.social.join");
        // The label sits 14 pixels below the triangle's top and is centered in the CELL width.
        graphics.text(font, label, left + (CELL - font.width(label)) / 2, glyphTop + 14, color, false);
    }

    private static void drawName(GuiGraphicsExtractor graphics, Font font, Friend friend, int x, int y, int width) {
        String name = ellipsize(font, friend.name(), width);
        graphics.text(font, name, x, y, OreUi.TEXT, false);
        // The "#suffix" tag is only drawn after a name that was not shortened, and only if the
        // whole tag fits in the width left.
        if (!friend.suffix().isEmpty() && name.equals(friend.name())) {
            String suffix = "#" + friend.suffix();
            int suffixX = x + font.width(name);
            if (suffixX + font.width(suffix) <= x + width) {
                graphics.text(font, suffix, suffixX, y, OreUi.TEXT_PLACEHOLDER, false);
            }
        }
    }

    /** Presence alone without a world; with one, the world name (else presence), then the host or the reason. */
    static List<String> statusLines(FriendsList.Row row) {
        Friend friend = row.friend();
        FriendWorld world = row.world();
        // Their own status text wins over the presence word.
        String presence = !friend.presenceText().isBlank() ? friend.presenceText() : presenceWord(friend.presence()).getString();
        if (world == null) {
            return List.of(presence);
        }
        // Without a world name the first line falls back to the presence text.
        String fact = world.worldName() != null ? world.worldName() : presence;
        String detail;
        if (world.onRealm()) {
            // For a world on a realm, the reason it cannot be joined takes the second line, else
            // the on-realm text.
            detail = world.why() != null ? SocialText.get(world.why().key, versionOf(world)).getString() : SocialText.get("talrorix.social.realms.row.on_realm").getString();
        } else if (world.why() != null && world.why() != FriendWorld.Unjoinable.FULL) {
            // The same sentence the tooltip gives.
            detail = SocialText.get(world.why().key, versionOf(world)).getString();
        } else {
            // A full world still shows the host and mode line; the full state shows as the colored
            // counts instead.
            String host = world.hostName() != null ? world.hostName() : friend.name();
            Component by = world.friendOfFriend() ? SocialText.get("talrorix.social.row.friend_of_friend", host) : SocialText.get("talrorix.social.row.hosted_by", host);
            Component mode = gameMode(world.gameMode());
            // Gives "mode - hosted by host" when a mode is known, else only the host part.
            detail = mode == null ? by.getString() : mode.getString() + " - " + by.getString();
        }
        return List.of(fact, detail);
    }

    static List<Component> tooltip(FriendsList.Row row, boolean overCell) {
        FriendWorld world = row.world();
        List<Component> lines = new ArrayList<>();
        // The reason it cannot be joined comes before the details.
        if (world.why() != null) {
            lines.add(SocialText.get(world.why().key, versionOf(world)));
        }
        if (world.worldName() != null) {
            lines.add(Component.literal(world.worldName()));
        }
        String host = world.hostName() != null ? world.hostName() : row.friend().name();
        if (world.onRealm()) {
            lines.add(SocialText.get("talrorix.social.realms.row.on_realm"));
        } else {
            lines.add(world.friendOfFriend() ? SocialText.get("talrorix.social.row.friend_of_friend", host) : SocialText.get("talrorix.social.row.hosted_by", host));
        }
        Component mode = gameMode(world.gameMode());
        if (mode != null) {
            // A hardcore world has its mode and the hardcore word joined into one line.
            lines.add(world.hardcore() ? CommonComponents.joinForNarration(mode, SocialText.get("talrorix.social.row.hardcore")) : mode);
        }
        if (world.version() != null) {
            lines.add(SocialText.get("talrorix.social.row.version", world.version()));
        }
        if (world.capacity() > 0 && world.players() >= 0) {
            lines.add(SocialText.get("talrorix.social.row.players", world.players(), world.capacity()));
        }
        // Added at the front last, so the join line comes before the reason; this checks the world
        // alone, not whether the host is already joining.
        if (overCell && world.joinable()) {
            lines.addFirst(SocialText.get("talrorix.social.join"));
        }
        return lines;
    }

    /** Owner, then the friends playing there, else the message of the day. */
    static List<String> realmLines(RealmsList.Row row) {
        String owner = row.owned() ? SocialText.get("talrorix.social.realms.row.yours").getString() : row.ownerName() != null ? SocialText.get("talrorix.social.realms.row.owner", row.ownerName()).getString() : SocialText.get("talrorix.social.realms.row.unknown_owner").getString();
        List<String> friends = row.friendsHere();
        if (!friends.isEmpty()) {
            // At most two names are listed; with four friends "A, B" is passed to the more text
            // with a count of 2.
            String names = String.join(", ", friends.subList(0, Math.min(2, friends.size())));
            if (friends.size() > 2) {
                names = SocialText.get("talrorix.social.realms.row.more", names, friends.size() - 2).getString();
            }
            return List.of(owner, SocialText.get("talrorix.social.realms.row.playing", names).getString());
        }
        // The message of the day only shows when no friends are playing there.
        return row.realm().motd() != null ? List.of(owner, row.realm().motd()) : List.of(owner);
    }

    /** Right of the title: the reason, else the player count. */
    static String tagText(RealmsList.Row row) {
        // Order matters: expired, closed and full win over counts, and the count with a maximum
        // wins over the bare online count.
        if (row.why() == RealmsList.Why.EXPIRED) {
            return SocialText.get("talrorix.social.realms.tag.expired").getString();
        }
        if (row.why() == RealmsList.Why.CLOSED) {
            return SocialText.get("talrorix.social.realms.tag.closed").getString();
        }
        if (row.why() == RealmsList.Why.FULL) {
            return SocialText.get("talrorix.social.realms.tag.full").getString();
        }
        if (row.online() >= 0 && row.realm().maxPlayers() > 0) {
            return SocialText.get("talrorix.social.row.players", row.online(), row.realm().maxPlayers()).getString();
        }
        if (row.online() >= 0) {
            return SocialText.get("talrorix.social.realms.row.online", row.online()).getString();
        }
        // Null when nothing is known, so the name gets the whole width.
        return null;
    }

    // Expired and closed read red, full has its own color, anything else the plain text color.
    private static int tagColor(RealmsList.Row row) {
        return row.why() == RealmsList.Why.EXPIRED || row.why() == RealmsList.Why.CLOSED ? OreUi.FULL : row.why() == RealmsList.Why.FULL ? OreUi.REALM_FULL : OreUi.TEXT_SECONDARY;
    }

    /** Tooltip for a realm row. */
    static List<Component> realmTooltip(RealmsList.Row row, boolean joinable) {
        List<Component> lines = new ArrayList<>();
        if (joinable) {
            lines.add(SocialText.get("talrorix.social.join"));
        }
        if (row.why() != null) {
            lines.add(SocialText.get(row.why().key, versionOf(row.realm())));
        }
        for (String line : realmLines(row)) {
            lines.add(Component.literal(line));
        }
        if (row.online() >= 0) {
            lines.add(SocialText.get("talrorix.social.realms.row.online", row.online()));
        }
        // Days left only show for realms this account owns.
        if (row.owned() && row.realm().daysLeft() > 0) {
            lines.add(SocialText.get("talrorix.social.realms.row.days_left", row.realm().daysLeft()));
        }
        if (row.realm().activeVersion() != null) {
            lines.add(SocialText.get("talrorix.social.row.version", row.realm().activeVersion()));
        }
        return lines;
    }

    private static String versionOf(Realm realm) {
        // "?" stands in for an unknown version in the reason text.
        return realm.activeVersion() != null ? realm.activeVersion() : "?";
    }

    private static String versionOf(FriendWorld world) {
        // Without a version string a positive protocol number is used, so protocol 5 gives
        // "protocol 5"; with neither the result is "?".
        return world.version() != null ? world.version() : world.protocol() > 0 ? "protocol " + world.protocol() : "?";
    }

    static Component presenceWord(Friend.Presence presence) {
        return switch (presence) {
            case ONLINE -> SocialText.get("talrorix.social.presence.online");
            case AWAY -> SocialText.get("talrorix.social.presence.away");
            // Unknown presence reads as offline.
            case OFFLINE, UNKNOWN -> SocialText.get("talrorix.social.presence.offline");
        };
    }

    /** The game mode named by word or number; anything else is shown as given. */
    static Component gameMode(String worldType) {
        if (worldType == null) {
            return null;
        }
        // Compared lower-cased, so "Creative" matches, but a value that matches no case is shown
        // exactly as received, case and all.
        return switch (worldType.toLowerCase(Locale.ROOT)) {
            case "survival", "0" -> SocialText.get("talrorix.social.mode.survival");
            case "creative", "1" -> SocialText.get("talrorix.social.mode.creative");
            case "adventure", "2" -> SocialText.get("talrorix.social.mode.adventure");
            case "spectator", "6" -> SocialText.get("talrorix.social.mode.spectator");
            default -> Component.literal(worldType);
        };
    }

    private static String ellipsize(Font font, String text, int width) {
        // A width of zero or less leaves nothing to draw.
        if (width <= 0) {
            return "";
        }
        if (font.width(text) <= width) {
            return text;
        }
        String ellipsis = "...";
        // Cuts the text to the width left after the ellipsis, then appends the ellipsis, so the
        // result fits the width whenever the ellipsis itself does.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(ellipsis))) + ellipsis;
    }

    private static void picture(GuiGraphicsExtractor graphics, Friend friend, int x, int y) {
        // Same deterministic fallback as realm rows, keyed by the friend's xuid, so each friend
        // keeps one face when no picture URL is usable.
        var fallback = UUID.nameUUIDFromBytes(("xbox:" + friend.xuid()).getBytes(StandardCharsets.UTF_8));
        // The picture URL is only used when the endpoint accepts it; otherwise the face comes from the UUID.
        String url = SocialEndpoints.picture(friend.pictureUrl(), 64) == null ? null : friend.pictureUrl();
        AccountFaces.draw(graphics, url, fallback, x, y, PICTURE);
    }
}
