package dev.talrorix.bedrock.login;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * One player skin as Bedrock takes it: RGBA pixels, a stable {@code SkinId} derived from them, and
 * the model type. Immutable and compared by value.
 */
public record SkinData(String skinId, byte[] rgba, int width, int height, boolean slim) {

    private static final String STEVE = "/assets/minecraft/textures/entity/player/wide/steve.png";
    private static volatile SkinData steve;

    public SkinData {
        // The length must be exactly width * height * 4 bytes; fromImage always passes 64x64, so
        // 16384 bytes.
        if (rgba.length != width * height * 4) {
            throw new IllegalArgumentException(
                    "Skin data is " + rgba.length + " bytes, expected " + (width * height * 4));
        }
    }

    /**
     * The Bedrock model the client should bind to this skin, chosen by the {@code slim} flag.
     */
    public String geometryName() {
        return slim ? "geometry.humanoid.customSlim" : "geometry.humanoid.custom";
    }

    /**
     * The {@code SkinResourcePatch} JSON the client binds the skin to its geometry with.
     */
    public String resourcePatch() {
        return "{\"geometry\":{\"default\":\"" + geometryName() + "\"}}";
    }

    /**
     * Builds skin data from a decoded Java skin image.
     *
     * @param image
     *            a 64x64 image in Mojang's skin layout, or a legacy 64x32 one
     * @param slim
     *            whether the model is the 3-pixel ("Alex") one
     */
    public static SkinData fromImage(BufferedImage image, boolean slim) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width != 64 || (height != 32 && height != 64)) {
            throw new IllegalArgumentException("Not a Java skin: " + width + "x" + height);
        }

        // The buffer is always 64x64 with a row stride of 64, so a 64x32 image fills only the
        // upper half.
        int[] argb = new int[64 * 64];
        image.getRGB(0, 0, width, height, argb, 0, 64);

        // The limbs are copied before the alpha passes, so the copied base limbs are made opaque
        // as well.
        if (height == 32) {
            convertLegacy(argb);
        }

        // The base layers are made opaque; the overlay regions keep their alpha.
        setNoAlpha(argb, 0, 0, 32, 16);
        // Legacy only: this runs on the 32x32 region right of the head, after the head base is
        // opaque and before the rest.
        if (height == 32) {
            notchTransparencyHack(argb, 32, 0, 64, 32);
        }
        setNoAlpha(argb, 0, 16, 64, 32);
        setNoAlpha(argb, 16, 48, 48, 64);

        // Bedrock wants RGBA bytes, not ARGB ints.
        byte[] rgba = new byte[64 * 64 * 4];
        // ARGB to RGBA, for example 0x80FF0000 becomes the bytes FF 00 00 80.
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            rgba[i * 4] = (byte) (pixel >>> 16);
            rgba[i * 4 + 1] = (byte) (pixel >>> 8);
            rgba[i * 4 + 2] = (byte) pixel;
            rgba[i * 4 + 3] = (byte) (pixel >>> 24);
        }

        // The id is taken after conversion and the alpha passes, so changing either changes the
        // ids of all skins.
        return new SkinData(stableId(rgba, slim), rgba, 64, 64, slim);
    }

    public static SkinData fromPng(byte[] png, boolean slim) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            throw new IOException("Not a PNG skin");
        }
        return fromImage(image, slim);
    }

    /**
     * The default skin, loaded once and cached.
     */
    public static SkinData steve() {
        // The volatile field is read once. Concurrent first calls may each load the skin, and the
        // last assignment is kept.
        SkinData steve = SkinData.steve;
        if (steve != null) {
            return steve;
        }

        SkinData loaded;
        try (InputStream in = SkinData.class.getResourceAsStream(STEVE)) {
            if (in == null) {
                throw new IOException("missing " + STEVE);
            }
            loaded = fromPng(in.readAllBytes(), false);
        } catch (IOException | RuntimeException e) {
            // A missing or corrupt resource falls back to a flat grey skin.
            byte[] rgba = new byte[64 * 64 * 4];
            // Mid grey (0x80) in every colour channel, fully opaque.
            for (int i = 0; i < rgba.length; i += 4) {
                rgba[i] = rgba[i + 1] = rgba[i + 2] = (byte) 0x80;
                rgba[i + 3] = (byte) 0xFF;
            }
            loaded = new SkinData(stableId(rgba, false), rgba, 64, 64, false);
        }
        return (steve = loaded);
    }

    /**
     * A name-based UUID over the pixels plus one model byte, so the same pixels get different ids
     * for the slim and wide models.
     */
    private static String stableId(byte[] rgba, boolean slim) {
        // Same pixels and model, same id.
        byte[] seed = Arrays.copyOf(rgba, rgba.length + 1);
        seed[rgba.length] = (byte) (slim ? 1 : 0);
        return UUID.nameUUIDFromBytes(seed).toString();
    }

    /**
     * Converts 64x32 skins to 64x64 by mirroring the right limbs into the left limb slots.
     */
    private static void convertLegacy(int[] argb) {
        // Clear the lower half before the limbs are copied into it.
        Arrays.fill(argb, 32 * 64, 64 * 64, 0);
        // Each call copies a rectangle from the upper half down by (dx, 32) and mirrors it. For
        // example, 4..8 x 16..20 lands at 20..24 x 48..52.
        copyRect(argb, 4, 16, 16, 32, 4, 4);
        copyRect(argb, 8, 16, 16, 32, 4, 4);
        copyRect(argb, 0, 20, 24, 32, 4, 12);
        copyRect(argb, 4, 20, 16, 32, 4, 12);
        copyRect(argb, 8, 20, 8, 32, 4, 12);
        copyRect(argb, 12, 20, 16, 32, 4, 12);
        copyRect(argb, 44, 16, -8, 32, 4, 4);
        copyRect(argb, 48, 16, -8, 32, 4, 4);
        copyRect(argb, 40, 20, 0, 32, 4, 12);
        copyRect(argb, 44, 20, -8, 32, 4, 12);
        copyRect(argb, 48, 20, -16, 32, 4, 12);
        copyRect(argb, 52, 20, -8, 32, 4, 12);
    }

    /**
     * Column col of the source goes to column w - 1 - col of the target, so each copied rectangle
     * is mirrored left to right.
     */
    private static void copyRect(int[] argb, int x, int y, int dx, int dy, int w, int h) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int source = argb[(y + row) * 64 + x + col];
                argb[(y + dy + row) * 64 + x + dx + (w - 1 - col)] = source;
            }
        }
    }

    /**
     * The ranges are half-open: x0 <= x < x1 and y0 <= y < y1.
     */
    private static void setNoAlpha(int[] argb, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                argb[y * 64 + x] |= 0xFF000000;
            }
        }
    }

    /**
     * Makes a legacy overlay region fully transparent when none of its pixels is transparent.
     *
     * <p>
     * Old skins often filled the overlay with an opaque block; an overlay without any transparent
     * pixel is treated as unused.
     */
    private static void notchTransparencyHack(int[] argb, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // An alpha below 128 counts as transparent. One such pixel leaves the whole region
                // unchanged.
                if ((argb[y * 64 + x] >>> 24) < 128) {
                    return;
                }
            }
        }
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // Clears only the alpha byte and keeps RGB.
                argb[y * 64 + x] &= 0xFFFFFF;
            }
        }
    }

    /**
     * The record's generated equals compares the array by reference, so this compares its contents
     * instead.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SkinData other
                && width == other.width && height == other.height && slim == other.slim
                && skinId.equals(other.skinId) && Arrays.equals(rgba, other.rgba);
    }

    @Override
    public int hashCode() {
        // Built from the same fields equals uses, so equal skins hash equally.
        return skinId.hashCode() * 31 + Arrays.hashCode(rgba);
    }

    @Override
    public String toString() {
        return "SkinData[" + skinId + ", " + width + "x" + height + (slim ? ", slim" : "") + "]";
    }
}
