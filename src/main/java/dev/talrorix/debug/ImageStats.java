package dev.talrorix.debug;

import java.util.Locale;

/**
 * Cheap, dependency-free metrics telling whether a captured image looks actually drawn.
 */
public record ImageStats(
        int width,
        int height,
        double meanLuma,
        double stdLuma,
        double darkFraction,
        int distinctColors
) {

    /** Computes metrics for an {@code 0xAABBGGRR} pixel array. */
    public static ImageStats ofAbgr(int width, int height, int[] pixels) {
        if (pixels.length == 0) {
            // An empty image reports all-dark with no colors, so looksRendered() is false.
            return new ImageStats(width, height, 0, 0, 1, 0);
        }
        double mean = 0;
        double sumSq = 0;
        int dark = 0;
        // 4 bits per channel gives 4096 color buckets.
        boolean[] seen = new boolean[16 * 16 * 16];
        int distinct = 0;
        int n = 0;
        for (int pixel : pixels) {
            int r = pixel & 0xFF;
            int g = (pixel >>> 8) & 0xFF;
            int b = (pixel >>> 16) & 0xFF;
            // Rec. 601 luma weights, normalized to 0..1.
            double y = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
            n++;
            // Welford variance: numerically stable for megapixel screenshots.
            double delta = y - mean;
            mean += delta / n;
            sumSq += delta * (y - mean);
            // Below 0.04 of full scale is roughly channel value 10 of 255.
            if (y < 0.04) {
                dark++;
            }
            // Example: r=0x30, g=0x20, b=0x10 gives bucket 0x321. Nearby shades share a bucket, so
            // dithering noise does not inflate the count.
            int bucket = ((r >>> 4) << 8) | ((g >>> 4) << 4) | (b >>> 4);
            if (!seen[bucket]) {
                seen[bucket] = true;
                distinct++;
            }
        }
        // Clamps a tiny negative result from rounding before the square root.
        double variance = Math.max(0, sumSq / n);
        // The running Welford mean is already the mean luma.
        return new ImageStats(width, height, mean, Math.sqrt(variance),
                (double) dark / pixels.length, distinct);
    }

    /** A drawn page has perceptual variance, multiple colors and not merely one dark backdrop. */
    public boolean looksRendered() {
        // All three must hold. A uniform gray page fails on std, and a black page with a few
        // specks fails on darkFraction.
        return stdLuma > 0.02 && distinctColors > 16 && darkFraction < 0.98;
    }

    public String describe() {
        return String.format(Locale.ROOT,
                "w=%d h=%d luma=%.4f std=%.4f dark=%.4f colors=%d rendered=%s",
                width, height, meanLuma, stdLuma, darkFraction, distinctColors, looksRendered());
    }
}
