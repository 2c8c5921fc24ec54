package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.FormPayloads;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A menu button that opens the server's settings form. It is shown only while
 * the client holds a settings page, and disabled while a request is pending.
 */
public final class ServerSettingsButton extends AbstractButton {

    /** The square the server's icon is drawn into, left of the label. */
    private static final int ICON = 14;

    /**
     * Held weakly so a button from a closed screen can still be collected. Only the most recently
     * built button is reached by refreshLatest; older ones are never refreshed.
     */
    private static WeakReference<ServerSettingsButton> latest = new WeakReference<>(null);

    private final Screen parent;

    private FormPayloads.@Nullable ServerSettings page;

    /**
     * Builds the button at the origin; the parent's layout places it.
     */
    public ServerSettingsButton(final Screen parent, final int width) {
        super(0, 0, width, 20, Component.empty());
        this.parent = parent;
        // This is registered before refresh, so each new button replaces the previous one as the
        // refresh target.
        latest = new WeakReference<>(this);
        refresh();
    }

    /**
     * Reflects {@link ClientForms#serverSettings()} afresh into the most recently
     * created button, if it is still alive.
     */
    static void refreshLatest() {
        final ServerSettingsButton button = latest.get();
        if (button != null) {
            button.refresh();
        }
    }

    /**
     * Adopts the current settings page: shown when there is one, enabled when no
     * request is pending, else a hidden, inert entry.
     */
    void refresh() {
        this.page = ClientForms.serverSettings();
        this.visible = this.page != null;
        // Visible and active are separate: a page with a pending request still shows its button,
        // but greyed out.
        this.active = this.page != null && !ClientForms.settingsPending();
        setMessage(this.page == null ? Component.empty() : this.page.form().title());
    }

    /**
     * Opens the server settings; does nothing while a request is already pending.
     */
    @Override
    public void onPress(final InputWithModifiers input) {
        // The pending state is read again at press time, because it may have changed since the
        // last refresh.
        if (this.page != null && !ClientForms.settingsPending()) {
            ClientForms.openServerSettings(this.parent);
        }
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        extractDefaultSprite(graphics);

        // A disabled button draws its label in grey at the same alpha instead of white.
        final int color = this.active ? ARGB.white(this.alpha) : ARGB.color(Math.round(this.alpha * 255), 0xA0A0A0);
        final Minecraft minecraft = Minecraft.getInstance();
        final FormImages.Loaded icon = this.page == null ? null : FormImages.get(this.page.form().icon());
        // The reserve is the 14-pixel icon plus a 4-pixel gap. The label budget subtracts it twice
        // so the centred block keeps equal room on both sides. For example, a width of 200 with an
        // icon leaves 200 - 8 - 36 = 156 for text.
        final int reserve = icon != null ? ICON + 4 : 0;
        final FormattedCharSequence text = TextFit.fit(minecraft.font, getMessage(), getWidth() - 8 - 2 * reserve);
        final int textWidth = minecraft.font.width(text);

        // The icon and the label are centred together as one block
        int x = getX() + (getWidth() - textWidth - reserve) / 2;
        if (icon != null) {
            // Fits the icon into the 14-pixel square while keeping its aspect ratio. A 32×16 image
            // scales by 0.4375 to 14×7 and is centred in the square. The Math.max calls keep each
            // side at least 1 pixel.
            final float scale = Math.min((float) ICON / icon.width(), (float) ICON / icon.height());
            final int w = Math.max(1, Math.round(icon.width() * scale));
            final int h = Math.max(1, Math.round(icon.height() * scale));
            graphics.blit(RenderPipelines.GUI_TEXTURED, icon.id(), x + (ICON - w) / 2, getY() + (getHeight() - h) / 2,
                    0, 0, w, h, icon.width(), icon.height(), icon.width(), icon.height(), ARGB.white(this.alpha));
            x += reserve;
        }

        // Centres the 8-pixel text row; on a 20-pixel button it starts 6 pixels down.
        graphics.text(minecraft.font, text, x, getY() + (getHeight() - 8) / 2, color, true);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
