// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.util;

import org.joml.Vector3f;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int color(int alpha, int rgb) {
        return alpha << 24 | rgb & 0xFFFFFF;
    }

    public static int white(float alpha) {
        return color(Math.round(alpha * 255.0F), 0xFFFFFF);
    }

    public static int multiplyAlpha(int color, float factor) {
        return color(Math.round(alpha(color) * factor), color);
    }

    public static int multiply(int a, int b) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            out |= (((a >>> shift) & 0xFF) * ((b >>> shift) & 0xFF) / 255) << shift;
        }
        return out;
    }

    public static Vector3f vector3fFromRGB24(int rgb) {
        return new Vector3f((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
    }
}
