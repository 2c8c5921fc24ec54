package dev.talrorix.translate.pack.content;

import dev.talrorix.debug.DebugStats;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Minimal pure-Java image model for Bedrock pack textures. PNG/JPEG decoding is delegated
 * to {@link ImageIO}; TGA textures are decoded by hand.
 *
 * <p>All sizing is capped at {@value #MAX_SIDE} px per side <em>before</em> any pixel
 * buffer is allocated: a crafted/corrupt texture header must never drive a multi-GiB
 * allocation.
 */
public final class PackImage {
    /** The largest accepted side in pixels; bounds memory to 64 MiB worst case per live
     * image. */
    public static final int MAX_SIDE = 4096;

    public final int width;
    public final int height;
    private final int[] argb;   // row-major, 0xAARRGGBB

    public PackImage(int width, int height) {
        // Public construction goes through allocate, so the size cap is checked before the buffer
        // exists.
        this(width, height, allocate(width, height));
    }

    private PackImage(int width, int height, int[] argb) {
        // Only the private path reaches this check directly; decode and copy pass buffers that are
        // already sized to width * height.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("empty image " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    private static int[] allocate(int w, int h) {
        if (!fits(w, h)) throw new IllegalArgumentException("image too large: " + w + "x" + h);
        // Cannot overflow: fits caps each side at 4096, so the product is at most 16,777,216 ints
        // (64 MiB).
        return new int[w * h];
    }

    /** Whether a decoded buffer of this size may be allocated at all. */
    public static boolean fits(int width, int height) {
        return width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE;
    }

    /** Decode from raw texture bytes; null when the data cannot be decoded or the
     * dimensions exceed {@link #MAX_SIDE}. */
    public static PackImage decode(byte[] data) {
        if (data == null || data.length < 4) return null;
        try {
            // TGA has no magic bytes, so anything without a PNG or JPEG signature is tried as TGA.
            if (!isPng(data) && !isJpg(data)) return decodeTga(data);
            // Gate the decoder itself, not just our buffer: ImageIO's PNG reader allocates
            // its raster from the IHDR dimensions, so reading one of those must never run
            // on a corrupt header. Supported formats expose the size cheaply up front.
            int[] size = size(data);
            if (size == null || !fits(size[0], size[1])) {
                DebugStats.inc("pack.limits.image");
                return null;
            }
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) return null;
            int w = img.getWidth();
            int h = img.getHeight();
            // Checked again because the decoded raster may differ from the header's claim.
            if (!fits(w, h)) return null;
            return new PackImage(w, h, img.getRGB(0, 0, w, h, null, 0, w));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Pixel size straight from the header bytes — no decode, no allocation — so callers can
     * gate on the dimensions before paying for a pixel buffer (a crafted TGA header can
     * claim 65535x65535, which is a ~16 GiB ARGB buffer before its bytes even matter).
     * Null when the format is unrecognised or the header is truncated/corrupt.
     */
    public static int[] size(byte[] data) {
        if (data == null || data.length < 4) return null;
        if (isPng(data)) {
            // signature (8) + IHDR length (4) + "IHDR" tag (4), then width/height.
            if (data.length < 24 || data[12] != 'I' || data[13] != 'H' || data[14] != 'D' || data[15] != 'R') return null;
            // Widths of 2^31 or more read back negative here, and fits rejects negatives.
            return new int[]{be32(data, 16), be32(data, 20)};
        }
        if (isJpg(data)) return jpegSize(data);
        if (data.length < 18) return null;
        // TGA: bytes 12..15 hold width/height as u16 LE.
        return new int[]{u16(data, 12), u16(data, 14)};
    }

    /** Walk JPEG markers to the first SOFn (start-of-frame) segment. */
    private static int[] jpegSize(byte[] b) {
        int p = 2; // skip SOI
        // Needs p + 8 readable, because a SOF marker's width bytes end at p + 8.
        while (p + 9 < b.length) {
            if ((b[p] & 0xFF) != 0xFF) return null;
            int marker = b[p + 1] & 0xFF;
            if (marker == 0xFF) { p++; continue; }          // fill byte
            // These markers carry no length field, so only the two marker bytes are skipped.
            if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) { p += 2; continue; } // standalone
            int len = ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
            // C4, C8 and CC fall inside the C0..CF range but are not frame headers.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // SOF layout after the marker is length (2), precision (1), height (2), width (2);
                // width is returned first.
                return new int[]{((b[p + 7] & 0xFF) << 8) | (b[p + 8] & 0xFF), ((b[p + 5] & 0xFF) << 8) | (b[p + 6] & 0xFF)};
            }
            // The length counts its own two bytes; anything smaller would not move p forward.
            if (len < 2) return null;
            p += 2 + len;
        }
        return null;
    }

    private static int be32(byte[] b, int p) {
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    public static boolean isPng(byte[] b) {
        return b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    public static boolean isJpg(byte[] b) {
        return b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
    }

    /** 0xAARRGGBB at (x,y); out-of-range reads return transparent black. */
    public int argb(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return 0;
        return argb[x + y * width];
    }

    public void setArgb(int x, int y, int value) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        argb[x + y * width] = value;
    }

    public int alpha(int x, int y) {
        return argb(x, y) >>> 24;
    }

    /** The pixel at (x,y) with its red and blue channels swapped. */
    public int abgr(int x, int y) {
        int c = argb(x, y);
        // Keeps alpha and green; 0x11223344 becomes 0x11443322.
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
    }

    public PackImage copy() {
        return new PackImage(width, height, argb.clone());
    }

    /** Crop; pixels outside the source bounds come out transparent. */
    public PackImage crop(int x0, int y0, int w, int h) {
        // A zero or negative size gives a 1x1 output. Sides over MAX_SIDE still throw from
        // allocate.
        PackImage out = new PackImage(Math.max(1, w), Math.max(1, h));
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                out.setArgb(x, y, argb(x0 + x, y0 + y));
            }
        }
        return out;
    }

    /** Nearest-neighbour scale; returns this when already the requested size. */
    public PackImage scaled(int w, int h) {
        if (w == width && h == height) return this;
        PackImage out = new PackImage(w, h);
        for (int y = 0; y < h; y++) {
            // Nearest source row is floor(y * height / h); scaling 16 rows to 32 maps y = 5 to row
            // 2.
            int sy = (int) ((long) y * height / h);
            for (int x = 0; x < w; x++) {
                out.setArgb(x, y, argb((int) ((long) x * width / w), sy));
            }
        }
        return out;
    }

    public boolean isFullyTransparent() {
        for (int c : argb) {
            if (c >>> 24 != 0) return false;
        }
        return true;
    }

    /** The image as a PNG byte stream. */
    public byte[] toPng() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException("PNG encoding failed", e); // only in-memory streams
        }
        return out.toByteArray();
    }

    // ---- TGA ----------------------------------------------------------------------

    private static PackImage decodeTga(byte[] b) {
        if (b.length < 18) return null;
        int idLen = b[0] & 0xFF;
        int colorMapType = b[1] & 0xFF;
        int type = b[2] & 0xFF;
        int cmapFirst = u16(b, 3);
        int cmapLen = u16(b, 5);
        int cmapEntryBits = b[7] & 0xFF;
        int width = u16(b, 12);
        int height = u16(b, 14);
        int pixelBits = b[16] & 0xFF;
        int descriptor = b[17] & 0xFF;

        // RLE types 9..11 share their pixel layout with types 1..3.
        boolean rle = type >= 9 && type <= 11;
        int baseType = rle ? type - 8 : type;
        if (baseType < 1 || baseType > 3) return null;   // colour-mapped/true-colour/grey only
        // Rejected before the palette or any pixel buffer is allocated.
        if (!fits(width, height)) {
            DebugStats.inc("pack.limits.image"); // corrupt/malicious header: 65535² is 16 GiB otherwise
            return null;
        }
        if (colorMapType > 1) return null;

        int p = 18 + idLen;
        int[] palette = null;
        if (colorMapType == 1) {
            int entryBytes = (cmapEntryBits + 7) / 8;
            // Both header fields are u16, so this is at most 131,070 entries. Indices below
            // cmapFirst stay 0 (transparent).
            palette = new int[cmapFirst + cmapLen];
            for (int i = 0; i < cmapLen; i++) {
                if (p + entryBytes > b.length) return null;
                palette[cmapFirst + i] = readColor(b, p, cmapEntryBits);
                p += entryBytes;
            }
        }
        if (baseType == 1 && palette == null) return null;

        int bytes = (pixelBits + 7) / 8;
        // Bits round up to whole bytes, so 15-bit pixels take 2 bytes.
        if (bytes < 1 || bytes > 4) return null;
        int total = width * height;
        int[] argbArr = new int[total];
        int idx = 0;
        // Truncated pixel data leaves the remaining pixels transparent.
        while (idx < total) {
            if (rle) {
                if (p >= b.length) break;
                int header = b[p++] & 0xFF;
                // The low 7 bits hold count minus 1, giving runs of 1..128. The high bit marks one
                // repeated pixel rather than literal pixels.
                int count = (header & 0x7F) + 1;
                if ((header & 0x80) != 0) {
                    if (p + bytes > b.length) break;
                    int color = pixel(b, p, baseType, pixelBits, palette);
                    p += bytes;
                    // Runs are clipped at total, so an over-long packet cannot write past the
                    // buffer.
                    for (int i = 0; i < count && idx < total; i++) argbArr[idx++] = color;
                } else {
                    for (int i = 0; i < count && idx < total && p + bytes <= b.length; i++) {
                        argbArr[idx++] = pixel(b, p, baseType, pixelBits, palette);
                        p += bytes;
                    }
                }
            } else {
                if (p + bytes > b.length) break;
                argbArr[idx++] = pixel(b, p, baseType, pixelBits, palette);
                p += bytes;
            }
        }

        // Orientation: bit 5 = top-down rows already, bit 4 = right-to-left columns.
        boolean topDown = (descriptor & 0x20) != 0;
        boolean rightToLeft = (descriptor & 0x10) != 0;
        PackImage out = new PackImage(width, height);
        // Rows are stored bottom-up unless bit 5 is set, so the default flips vertically.
        for (int i = 0; i < total; i++) {
            int sx = i % width;
            int sy = i / width;
            int dx = rightToLeft ? width - 1 - sx : sx;
            int dy = topDown ? sy : height - 1 - sy;
            out.setArgb(dx, dy, argbArr[i]);
        }
        return out;
    }

    private static int pixel(byte[] b, int p, int baseType, int pixelBits, int[] palette) {
        if (baseType == 1) {
            int index = pixelBits == 16 ? u16(b, p) : b[p] & 0xFF;
            // An index past the palette yields transparent black instead of throwing.
            return index < palette.length ? palette[index] : 0;
        }
        if (baseType == 3) {
            int v = b[p] & 0xFF;
            // In 16-bit grey, the second byte is alpha; 8-bit grey is opaque.
            int a = pixelBits == 16 ? (b[p + 1] & 0xFF) : 0xFF;
            return (a << 24) | (v << 16) | (v << 8) | v;
        }
        return readColor(b, p, pixelBits);
    }

    /** A single on-disk colour (8/15/16/24/32 bit) as 0xAARRGGBB. */
    private static int readColor(byte[] b, int p, int bits) {
        return switch (bits) {
            // TGA stores channels as B, G, R, A in that byte order.
            case 32 -> ((b[p + 3] & 0xFF) << 24) | ((b[p + 2] & 0xFF) << 16) | ((b[p + 1] & 0xFF) << 8) | (b[p] & 0xFF);
            case 24 -> 0xFF000000 | ((b[p + 2] & 0xFF) << 16) | ((b[p + 1] & 0xFF) << 8) | (b[p] & 0xFF);
            case 16, 15 -> {
                int v = u16(b, p);
                // Scales 5 bits to 8, so 31 becomes 255 and 16 becomes 131. The top bit is ignored
                // and the result is always opaque.
                int r = ((v >> 10) & 0x1F) * 255 / 31;
                int g = ((v >> 5) & 0x1F) * 255 / 31;
                int bl = (v & 0x1F) * 255 / 31;
                yield 0xFF000000 | (r << 16) | (g << 8) | bl;
            }
            case 8 -> {
                int v = b[p] & 0xFF;
                yield 0xFF000000 | (v << 16) | (v << 8) | v;
            }
            // Any other depth decodes as transparent black.
            default -> 0;
        };
    }

    /**
     * Little-endian, as in TGA headers.
     */
    private static int u16(byte[] b, int p) {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8);
    }
}
