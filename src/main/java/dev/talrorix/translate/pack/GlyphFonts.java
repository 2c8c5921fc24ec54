package dev.talrorix.translate.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.PackImage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes Bedrock glyph pages as Java bitmap fonts and records every non-empty codepoint
 * they define.
 */
public final class GlyphFonts {
    /** Private-use page band. It sorts before ordinary pages so these symbols remain
     *  written if the time limit cuts the tail. */
    private static final int PUA_FIRST = 0xE0;
    /**
     * The band is pages 0xE0 through 0xF8 inclusive, covering codepoints U+E000 to U+F8FF.
     */
    private static final int PUA_LAST = 0xF8;

    /** Above this a page is shrunk as a whole sheet so every cell keeps the same size. */
    static final int MAX_PAGE = 2048;

    private GlyphFonts() {
    }

    /**
     * No deadline; the record of skipped work is discarded.
     */
    public static int write(PackContent content, float scale, Map<String, byte[]> files, Set<Integer> codepoints) {
        return write(content, scale, files, codepoints, Long.MAX_VALUE, new HashMap<>());
    }

    /**
     * Returns the number of pages written. The font files are written only when at least one page
     * was produced.
     */
    public static int write(
            PackContent content,
            float scale,
            Map<String, byte[]> files,
            Set<Integer> codepoints,
            long deadlineNanos,
            Map<String, String> skipped) {
        JsonArray providers = new JsonArray();
        int pages = 0;
        java.util.List<Map.Entry<Integer, String>> order = new java.util.ArrayList<>(content.glyphPages.entrySet());
        // List.sort is stable, so each group keeps the map's own page order.
        order.sort(java.util.Comparator.comparingInt(entry ->
                entry.getKey() >= PUA_FIRST && entry.getKey() <= PUA_LAST ? 0 : 1));
        for (var page : order) {
            // Pages 0xD8..0xDF are not written.
            if (page.getKey() >= 0xD8 && page.getKey() <= 0xDF) continue;
            // Checked before each page. Long.MAX_VALUE means there is no limit. The reported total
            // includes the surrogate pages that were skipped.
            if (deadlineNanos != Long.MAX_VALUE && SessionPackBuilder.overTime(deadlineNanos)) {
                skipped.put("glyphs", "time limit after " + pages
                        + " of " + content.glyphPages.size() + " pages");
                break;
            }
            PackImage image = content.stack.image(page.getValue());
            if (image == null) {
                DebugStats.inc("pack.glyphs.unreadable");
                continue;
            }
            float pageScale = scale;
            // For example, 4096x4096 shrinks by 0.5 to 2048x2048. The page scale doubles, so each
            // rendered glyph keeps its height.
            if (image.width > MAX_PAGE || image.height > MAX_PAGE) {
                float shrink = (float) MAX_PAGE / Math.max(image.width, image.height);
                // Keep at least one pixel per cell of the 16x16 grid.
                image = image.scaled(
                        Math.max(16, Math.round(image.width * shrink)),
                        Math.max(16, Math.round(image.height * shrink)));
                pageScale /= shrink;
            }
            JsonObject provider = page(page.getKey(), image, pageScale, files, codepoints);
            // Null means a fully blank page outside the private-use band. It is not counted.
            if (provider == null) continue;
            providers.add(provider);
            pages++;
        }
        // When no pages were written, existing entries at the font paths in files are left
        // untouched.
        if (pages == 0) return 0;
        // The same providers go into both the "default" and the "uniform" font.
        JsonObject font = new JsonObject();
        font.add("providers", providers);
        byte[] bytes = font.toString().getBytes(StandardCharsets.UTF_8);
        files.put("assets/minecraft/font/default.json", bytes);
        files.put("assets/minecraft/font/uniform.json", bytes);
        DebugStats.add("pack.glyphs.pages", pages);
        return pages;
    }

    /**
     * One 16×16 page as a bitmap provider. Each glyph is shifted left to its first opaque
     * column; blank cells are mapped only on private-use pages. Returns null for a page
     * with nothing mapped.
     */
    static JsonObject page(
            int page, PackImage source, float scale, Map<String, byte[]> files, Set<Integer> codepoints) {
        // Each cell is ceil(side / 16), at least 1 pixel. A sheet 250 pixels wide gets 16-pixel
        // cells and is rescaled to 256 so the grid divides evenly.
        int cellW = Math.max(1, (source.width + 15) / 16);
        int cellH = Math.max(1, (source.height + 15) / 16);
        PackImage image = source.width == cellW * 16 && source.height == cellH * 16
                ? source : source.scaled(cellW * 16, cellH * 16);

        PackImage out = new PackImage(cellW * 16, cellH * 16);
        boolean pua = page >= PUA_FIRST && page <= PUA_LAST;
        int[][] grid = new int[16][16];
        int mapped = 0;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                int first = firstOpaqueColumn(image, col * cellW, row * cellH, cellW, cellH);
                // For example, page 0xE1, row 2, column 3 gives 0xE123.
                int codepoint = (page << 8) | (row * 16 + col);
                // A blank private-use cell is still mapped but is not recorded in codepoints. A
                // blank ordinary cell stays 0 in the grid.
                if (first < 0) {
                    if (pua) {
                        grid[row][col] = codepoint;
                        mapped++;
                    }
                    continue;
                }
                // Copies the glyph shifted left by its leading blank columns; the freed columns on
                // the right are not written.
                for (int x = first; x < cellW; x++) {
                    for (int y = 0; y < cellH; y++) {
                        out.setArgb(col * cellW + x - first, row * cellH + y,
                                image.argb(col * cellW + x, row * cellH + y));
                    }
                }
                grid[row][col] = codepoint;
                codepoints.add(codepoint);
                mapped++;
            }
        }
        if (mapped == 0) return null; // a fully blank page has nothing to claim

        String name = String.format(Locale.ROOT, "glyph_%02x", page);
        files.put("assets/talrorix/textures/font/" + name + ".png", out.toPng());

        // For example, height 8 gives ascent 7 and height 16 gives 11. The min keeps ascent at or
        // below height: height 4 gives 4, not 5.
        int height = Math.max(1, Math.round(cellH * scale));
        int ascent = Math.min(height, 7 + Math.floorDiv(height - 8, 2));
        JsonObject provider = new JsonObject();
        provider.addProperty("type", "bitmap");
        provider.addProperty("file", "talrorix:font/" + name + ".png");
        provider.addProperty("height", height);
        provider.addProperty("ascent", ascent);
        JsonArray chars = new JsonArray();
        for (int[] row : grid) {
            StringBuilder line = new StringBuilder(16);
            // The cast keeps the low 16 bits, which is the whole codepoint for pages up to 0xFF.
            for (int codepoint : row) line.append((char) codepoint);
            chars.add(line.toString());
        }
        provider.add("chars", chars);
        return provider;
    }

    /** First column holding any opaque pixel, or -1 for a blank cell. */
    private static int firstOpaqueColumn(PackImage image, int x0, int y0, int w, int h) {
        // Scans column by column, so the first column with any non-zero alpha is returned.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (image.alpha(x0 + x, y0 + y) != 0) return x;
            }
        }
        return -1;
    }
}
