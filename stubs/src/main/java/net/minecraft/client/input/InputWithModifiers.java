// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int input();

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & 4) != 0;
    }

    /**
     * Checks Control only; the game checks Command instead on macOS.
     */
    default boolean hasControlDownWithQuirk() {
        return hasControlDown();
    }
}
