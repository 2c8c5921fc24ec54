// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    private boolean empty = true;

    public void clear() {
        empty = true;
    }

}
