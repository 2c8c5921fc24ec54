// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.math;

public enum Quadrant {
    R0(0), R90(1), R180(2), R270(3);

    public final int shift;

    Quadrant(int shift) {
        this.shift = shift;
    }

    public int rotateVertexIndex(int index) {
        return (index + shift) % 4;
    }
}
