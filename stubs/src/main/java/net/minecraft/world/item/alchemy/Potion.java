// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.item.alchemy;

/**
 * Holds only a name here, while Minecraft's Potion also carries its effects.
 */
public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
