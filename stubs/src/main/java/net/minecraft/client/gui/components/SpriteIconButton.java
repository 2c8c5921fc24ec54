// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    protected final Identifier sprite;
    protected final int spriteWidth;
    protected final int spriteHeight;

    private SpriteIconButton(int width, int height, Component message, Identifier sprite, int spriteWidth,
            int spriteHeight, OnPress onPress) {
        super(0, 0, width, height, message, onPress, DEFAULT_NARRATION);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress, iconOnly);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private final boolean iconOnly;
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private Identifier sprite;
        private int spriteWidth;
        private int spriteHeight;
        private Tooltip tooltip;

        private Builder(Component message, OnPress onPress, boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
            this.iconOnly = iconOnly;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
            return this;
        }

        public Builder withTootip() {
            this.tooltip = Tooltip.create(message);
            return this;
        }

        /**
         * iconOnly is ignored here; Minecraft builds a centred-icon button when it is true and an
         * icon-and-text button otherwise, and both draw the sprite, which this stub never does.
         */
        public SpriteIconButton build() {
            SpriteIconButton button = new SpriteIconButton(width, height, message, sprite, spriteWidth, spriteHeight, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
