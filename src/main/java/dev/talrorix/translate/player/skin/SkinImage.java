/*
 * Stores a picture as one int per pixel in a row-major array and copies it into a NativeImage when
 * a texture is needed.
 */
package dev.talrorix.translate.player.skin;

import com.mojang.blaze3d.platform.NativeImage;

/** A skin picture held as ABGR pixels (alpha on top, red lowest), row by row. */
public final class SkinImage {
    public final int width;
    public final int height;
    private final int[] pixels;

    public SkinImage(int width, int height) {
        this.width = width;
        this.height = height;
        // x must be below width and y below height. Pixel (x, y) is at y*width + x, so (3, 2) on a
        // 64-wide picture is index 131.
        this.pixels = new int[width * height];
    }

    public int getPixelABGR(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    /** A texture image of this picture; must run on the client thread. */
    public NativeImage toNativeImage() {
        NativeImage image = new NativeImage(width, height, true);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Values pass through unchanged because both sides use the same ABGR layout.
                image.setPixelABGR(x, y, getPixelABGR(x, y));
            }
        }
        return image;
    }
}
