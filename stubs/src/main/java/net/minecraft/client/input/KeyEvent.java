// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return key;
    }

    public boolean isEscape() {
        return key == 41;
    }

    public boolean isConfirmation() {
        return key == 40 || key == 88 || key == 44;
    }

    public boolean isSelection() {
        return key == 40 || key == 88 || key == 44;
    }

    public boolean isLeft() {
        return key == 80;
    }

    public boolean isRight() {
        return key == 79;
    }

    public boolean isUp() {
        return key == 82;
    }

    public boolean isDown() {
        return key == 81;
    }
}
