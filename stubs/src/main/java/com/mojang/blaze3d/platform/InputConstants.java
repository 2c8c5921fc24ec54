// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1, "key.keyboard.unknown");

    private InputConstants() {
    }

    /**
     * Only the unknown key's own name resolves in this stub, and every other name throws; the
     * client resolves any well-formed key name, such as a keyboard, scancode or mouse key, and
     * throws only for names it cannot parse.
     */
    public static Key getKey(String name) {
        if (name.equals(UNKNOWN.getName())) return UNKNOWN;
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /**
     * The client calls its keyboard type KEYSYM, not KEYBOARD as in this stub.
     */
    public enum Type {
        KEYBOARD, SCANCODE, MOUSE
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        public Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
