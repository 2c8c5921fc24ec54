// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int order);
}
