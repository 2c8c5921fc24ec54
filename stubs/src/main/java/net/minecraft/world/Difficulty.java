// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public static Difficulty byId(int id) {
        return values()[Math.floorMod(id, 4)];
    }

    public int getId() {
        return ordinal();
    }
}
