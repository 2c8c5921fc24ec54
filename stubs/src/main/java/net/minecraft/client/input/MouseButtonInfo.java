// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return button;
    }
}
