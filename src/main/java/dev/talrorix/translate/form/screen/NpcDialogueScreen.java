package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.FormPayloads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * An NPC dialogue: an opaque panel with the speaking entity drawn on the left in a portrait window,
 * the speaker's name as the title, the message in a speech bubble on the right, and a three-column
 * grid of buttons below.
 * <p>
 * The content is laid out absolutely in {@link #init} rather than through {@link #buildBody}. The
 * entity is looked up by id on every extract, so one that has despawned since the dialogue opened
 * simply stops drawing.
 */
public final class NpcDialogueScreen extends FormScreen {
    /** The dialogue's width, clamped to the screen. */
    static final int WIDTH = 320;
    /** The header band's height - where the close button and the title sit. */
    static final int CONTENT_TOP = 23;
    /** The inset from the panel's side to the portrait box and the button grid. */
    static final int CONTENT_INSET = 12;
    /** The message panel's height. */
    static final int MESSAGE_HEIGHT = 97;
    /** The message panel's width. */
    static final int BUBBLE_WIDTH = 222;
    /** The gap around the message panel. */
    static final int PAD = 4;
    /** One button row's height. */
    static final int CELL_HEIGHT = 20;
    /** The grid's columns. */
    static final int COLUMNS = 3;
    /** The panel's bottom band. */
    static final int FRAME_HEIGHT = 25;

    /** The dialogue panel's height for {@code buttons} actions. Grows a row at a time, while the
     *  screen clamps it short for the buttons to scroll. */
    static int panelHeight(final int buttons) {
        // Row count rounds up: 7 buttons make 3 rows and a 190 px panel, and no buttons make 130
        // px.
        final int rows = (buttons + COLUMNS - 1) / COLUMNS;
        return 130 + rows * CELL_HEIGHT;
    }
    /** Pixels per block of height for the portrait - a 1.8-block entity or shorter draws at this scale. */
    private static final int PORTRAIT_PX_PER_BLOCK = 95;

    private FormPayloads.NpcOpen dialogue;
    private boolean closed;

    private int contentX;
    private int contentWidth;
    private int messageY;

    public NpcDialogueScreen(final FormPayloads.NpcOpen dialogue) {
        super(dialogue.name());
        this.dialogue = dialogue;
    }

    public long uniqueId() {
        return this.dialogue.uniqueId();
    }

    /** Replaces the dialogue with the server's revision and rebuilds for it if it is on screen. */
    void update(final FormPayloads.NpcOpen next) {
        this.dialogue = next;
        // minecraft is still null before the screen is first initialised. A screen not on display
        // is rebuilt when it is next shown.
        if (this.minecraft != null && this.minecraft.gui.screen() == this) {
            rebuildWidgets();
        }
    }

    /** Drops the window without sending the CLOSED answer that {@link #removed} would send. */
    void closeSilently() {
        // The flag is set before the screen is cleared, so the removed call that follows sends
        // nothing.
        this.closed = true;
        if (this.minecraft.gui.screen() == this) {
            this.minecraft.gui.setScreen(null);
        }
    }

    @Override
    protected Component displayTitle() {
        // Read from the current dialogue, so a revision passed to update also renames the title.
        return this.dialogue.name();
    }

    @Override
    protected void init() {
        // init does not call super.init: no Geometry, scroll position, body pane or popup reset
        // apply here, and the body fields stay unset.
        this.panelWidth = Math.min(WIDTH, this.width - 4);
        this.panelHeight = Math.min(panelHeight(this.dialogue.buttons().size()), this.height - 4);
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        this.contentX = this.panelX + CONTENT_INSET;
        this.contentWidth = this.panelWidth - 2 * CONTENT_INSET;
        this.messageY = this.panelY + CONTENT_TOP + PAD;

        // The caption scrolls inside its message panel.
        final int messageWidth = 212;
        final LinearLayout text = LinearLayout.vertical();
        text.addChild(TextBlock.npc(this.font, this.dialogue.dialogue(), messageWidth - 5 - 2));
        text.arrangeElements();
        // The bubble is right-aligned in the content area, and the portrait takes what is left on
        // the left.
        final int messageX = this.contentX + this.contentWidth - BUBBLE_WIDTH;
        addRenderableWidget(new FormScrollArea(messageX + 5, this.messageY + 4, messageWidth, 86, text));

        // The button grid, under the message panel. The panel is clamped short on a small screen and
        // the buttons scroll, so the grid gets only the room actually left.
        final int gridTop = this.messageY + MESSAGE_HEIGHT + PAD;
        // CONTENT_TOP is added back so that, unclamped, the grid is exactly rows x 20 px. With 7
        // buttons: top at panel + 128, bottom at panel + 188, 60 px. A clamped panel shortens it
        // and the grid scrolls.
        final int gridBottom = this.panelY + this.panelHeight - FRAME_HEIGHT + CONTENT_TOP;
        if (!this.dialogue.buttons().isEmpty() && gridBottom - gridTop > 0) {
            final GridLayout grid = new GridLayout();
            // Rounded up. A 296 px content area gives 99 px cells, each holding a 97 px button
            // with 1 px padding on each side.
            final int cell = (this.contentWidth + COLUMNS - 1) / COLUMNS;
            int index = 0;
            for (final FormPayloads.NpcButton button : this.dialogue.buttons()) {
                final FormButton widget = new FormButton(this.font, button.text(), cell - 2, CELL_HEIGHT - 2,
                    () -> ClientForms.npcAnswer(this.dialogue, FormPayloads.NpcAction.BUTTON,
                        button.actionIndex()));
                // Filled row by row, three across.
                grid.addChild(widget, index / COLUMNS, index % COLUMNS, settings -> settings.padding(1));
                index++;
            }
            grid.arrangeElements();
            addRenderableWidget(new FormScrollArea(this.contentX - 1, gridTop, this.contentWidth + 2,
                gridBottom - gridTop, grid));
        }

        // The button's right edge is 4 px in from the panel's side, and its bottom is 3 px above
        // the content top.
        addRenderableWidget(new CloseButton(this.contentX + this.contentWidth + 8 - CloseButton.SIZE,
            this.panelY + CONTENT_TOP - 3 - CloseButton.SIZE, this::onClose));
    }

    @Override
    protected void extractFrame(final GuiGraphicsExtractor graphics) {
        BedrockStyle.opaquePanel(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
    }

    @Override
    protected int titleY() {
        return this.panelY + CONTENT_TOP - 15;
    }

    @Override
    protected void buildBody(final LinearLayout body, final int width) {
        // init() lays the content out absolutely; there is no flow layout to fill.
    }

    @Override
    protected void extractPanelDecorations(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float a) {
        // On a full 320 px panel this leaves a 72 px portrait.
        final int portraitWidth = this.contentWidth - BUBBLE_WIDTH - 2;
        BedrockStyle.portraitWindow(graphics, this.contentX, this.messageY, portraitWidth, MESSAGE_HEIGHT);
        // The message panel is a speech bubble with a point towards the portrait.
        final int bubbleX = this.contentX + this.contentWidth - BUBBLE_WIDTH;
        BedrockStyle.speechBubble(graphics, bubbleX, this.messageY, BUBBLE_WIDTH, MESSAGE_HEIGHT);
        BedrockStyle.bubblePoint(graphics, bubbleX + 1 - 16, this.messageY + 39);

        final LivingEntity entity = portrait();
        if (entity == null) {
            return;
        }
        // The 0.3-block floor keeps a very flat entity from blowing up the scale. An entity 1.8
        // blocks or shorter draws at 95 px per block, and a 3.6-block one at 48.
        final float height = Math.max(0.3F, entity.getBbHeight());
        final int scale = Math.round(PORTRAIT_PX_PER_BLOCK * Math.min(1.0F, 1.8F / height));
        final int left = this.contentX + 1;
        final int right = this.contentX + portraitWidth - 1;
        // Clip the entity to the portrait window.
        final int top = this.messageY + 6;
        // The scissor stays 1 px inside the portrait frame.
        graphics.enableScissor(left, this.messageY + 1, right, this.messageY + MESSAGE_HEIGHT - 2);
        InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, left, top, right,
            top + Math.round(scale * height), scale, 0.0625F, (left + right) / 2.0F, top + scale * height / 2.0F,
            entity);
        graphics.disableScissor();
    }

    /** The speaker, resolved live from its id. Null once despawned or invisible, or when the packet
     *  named no entity at all. */
    private @Nullable LivingEntity portrait() {
        // A negative id means the packet named no entity.
        if (this.dialogue.javaEntityId() < 0 || this.minecraft == null || this.minecraft.level == null) {
            return null;
        }
        final Entity entity = this.minecraft.level.getEntity(this.dialogue.javaEntityId());
        return entity instanceof LivingEntity living && !living.isInvisible() ? living : null;
    }

    /** Escape (or the close button) closes the dialogue: the server is told CLOSED exactly once. */
    @Override
    public void onClose() {
        if (!this.closed) {
            this.closed = true;
            ClientForms.npcAnswer(this.dialogue, FormPayloads.NpcAction.CLOSED, 0);
        }
        // Clearing the screen calls removed, which finds closed already set and sends nothing
        // more.
        this.minecraft.gui.setScreen(null);
    }

    @Override
    public void removed() {
        // Any other loss of the screen also answers CLOSED, unless that was already sent.
        if (!this.closed) {
            this.closed = true;
            ClientForms.npcAnswer(this.dialogue, FormPayloads.NpcAction.CLOSED, 0);
        }
    }
}
