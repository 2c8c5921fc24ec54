// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.world.food;

/** The player's food level (0-20, starts full). */
public class FoodData {
    /**
     * Nothing here changes it, so it stays 20.
     */
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    public boolean hasEnoughFood() {
        return foodLevel > 6;
    }
}
