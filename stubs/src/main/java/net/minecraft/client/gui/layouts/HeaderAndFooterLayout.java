// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HeaderAndFooterLayout implements Layout {
    private final FrameLayout header = new FrameLayout();
    private final FrameLayout footer = new FrameLayout();
    private final FrameLayout contents = new FrameLayout();
    private final Screen screen;
    private int headerHeight;
    private int footerHeight;

    public HeaderAndFooterLayout(Screen screen) {
        this(screen, 33);
    }

    public HeaderAndFooterLayout(Screen screen, int height) {
        this(screen, height, height);
    }

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    @Override
    public void setX(int x) {
    }

    @Override
    public void setY(int y) {
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public int getWidth() {
        return screen.width;
    }

    @Override
    public int getHeight() {
        return screen.height;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getContentHeight() {
        return screen.height - headerHeight - footerHeight;
    }

    public <T extends LayoutElement> T addToContents(T child) {
        return contents.addChild(child);
    }

    public <T extends LayoutElement> T addToFooter(T child) {
        return footer.addChild(child);
    }

    public void addTitleHeader(Component title, Font font) {
        header.addChild(new StringWidget(title, font));
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> consumer) {
        consumer.accept(header);
        consumer.accept(contents);
        consumer.accept(footer);
    }

    @Override
    public void arrangeElements() {
        header.setMinDimensions(screen.width, headerHeight);
        header.setPosition(0, 0);
        header.arrangeElements();
        footer.setMinDimensions(screen.width, footerHeight);
        footer.arrangeElements();
        footer.setPosition(0, screen.height - footerHeight);
        contents.setMinDimensions(screen.width, getContentHeight());
        contents.arrangeElements();
        contents.setPosition(0, headerHeight);
    }
}
