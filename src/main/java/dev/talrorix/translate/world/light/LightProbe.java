package dev.talrorix.translate.world.light;

import dev.talrorix.debug.DebugProps;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.SessionManager;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LayerLightEventListener;

// Debug probe for client lighting, active only when rig debugging is enabled and a session is
// active. Tracks sections meshed before their chunk was lit and sections drawn with open sky but
// no sky light, and periodically scans the chunks around the player, reporting via DebugStats.
public final class LightProbe {
    private static final boolean ENABLED =
            DebugProps.rigEnabled();

    // Full re-scan frequency - not every frame.
    private static final long SCAN_INTERVAL_NS = 2_000_000_000L;
    // How many coordinates we put in a single status line.
    private static final int LISTED = 24;

    // chunkKey -> frame in which light was enabled for the chunk.
    private static final Long2LongOpenHashMap ENABLED_AT = new Long2LongOpenHashMap();
    // sectionKey of sections we meshed while their chunk was NOT lit (removed once they are
    // meshed again after the chunk is lit, or when the chunk is forgotten).
    private static final LongOpenHashSet STALE = new LongOpenHashSet();
    // sectionKey of sections we meshed that contain an open-sky cell without sky light.
    // Several sections can belong to the same column, which is why the scan counts columns separately.
    private static final LongOpenHashSet DRAWN_DARK = new LongOpenHashSet();
    private static long frame;
    private static long lastScan;

    static {
        // A missing key then reads as -1, which lit() skips, while frame 0 remains a valid stamp.
        ENABLED_AT.defaultReturnValue(-1L);
    }

    private LightProbe() {
    }

    // Records the frame in which light was enabled for a chunk.
    public static void lightEnabled(final int chunkX, final int chunkZ) {
        if (!ENABLED || !SessionManager.isActive()) return;
        // A repeated call overwrites the stamp, so lateness is measured from the most recent
        // enable.
        ENABLED_AT.put(ChunkPos.pack(chunkX, chunkZ), frame);
    }

    // Section is being meshed. If its chunk is not lit yet, mark it as stale; then check whether
    // it contains open-sky cells that we draw DARK.
    public static void compiling(final ClientLevel level, final long sectionKey) {
        if (!ENABLED || !SessionManager.isActive()) return;
        final long columnKey = ChunkPos.pack(
                SectionPos.x(sectionKey), SectionPos.z(sectionKey));
        if (ClientLight.isLit(columnKey)) {
            STALE.remove(sectionKey);
        } else if (STALE.add(sectionKey)) {
            DebugStats.inc("world.lightCompiledUnlit");
        }
        final LevelChunk chunk = level.getChunkSource()
                .getChunk(SectionPos.x(sectionKey), SectionPos.z(sectionKey), false);
        // STALE is already updated above; with no chunk or no sky, DRAWN_DARK keeps its previous
        // entry for this section.
        if (chunk == null || !level.dimensionType().hasSkyLight()) return;
        // Example: section y=2 gives minY=32, so only sources at Y 33..48 count, one above the
        // section's blocks 32..47, so a column whose lowest source sits just above the section's
        // top block still counts here.
        final int minY = SectionPos.sectionToBlockCoord(SectionPos.y(sectionKey));
        // Only open-sky cells within this section's height range count.
        if (openSkyCellsBelow(level.getLightEngine().getLayerListener(LightLayer.SKY),
                chunk.getSkyLightSources(), SectionPos.x(sectionKey), SectionPos.z(sectionKey),
                minY + 1, minY + 16, 1) > 0) {
            // Same once-only counting as STALE.
            if (DRAWN_DARK.add(sectionKey)) DebugStats.inc("world.lightDrawnDark");
        } else {
            DRAWN_DARK.remove(sectionKey);
        }
    }

    // Chunk got lit - counts it as late if light was enabled in an earlier frame.
    static void lit(final long chunkKey) {
        if (!ENABLED) return;
        final long enabledAt = ENABLED_AT.remove(chunkKey);
        // Being lit in the same frame as the enable is not late; an unknown chunk (-1) never is.
        if (enabledAt >= 0 && enabledAt < frame) DebugStats.inc("world.lightLate");
    }

    // Chunk forgotten - drop everything tracked for it and its sections.
    static void forgotten(final long chunkKey) {
        if (!ENABLED) return;
        ENABLED_AT.remove(chunkKey);
        // The isEmpty checks skip a full pass over each set when nothing is tracked.
        if (!STALE.isEmpty()) STALE.removeIf((key) -> ChunkPos.pack(
                SectionPos.x(key), SectionPos.z(key)) == chunkKey);
        if (!DRAWN_DARK.isEmpty()) DRAWN_DARK.removeIf((key) -> ChunkPos.pack(
                SectionPos.x(key), SectionPos.z(key)) == chunkKey);
    }

    // Clears all tracked state.
    static void reset() {
        ENABLED_AT.clear();
        STALE.clear();
        DRAWN_DARK.clear();
    }

    // Per frame - advances the frame counter and scans at most once per SCAN_INTERVAL_NS.
    static void onFrame(final ClientLevel level) {
        // Advances even while disabled or without a session, so frame stamps keep their order.
        frame++;
        if (!ENABLED || !SessionManager.isActive()) return;
        final long now = System.nanoTime();
        // Subtracting nanoTime values, rather than comparing them, stays correct if the counter
        // wraps.
        if (now - lastScan < SCAN_INTERVAL_NS) return;
        // Set before scanning, so a scan that returns early still waits the full interval.
        lastScan = now;
        scan(level);
    }

    // Number of the chunk's columns whose lowest sky-light source lies at or below `maxY`
    // and whose sky light there is below `below`.
    static int openSkyCellsBelow(final LayerLightEventListener sky,
            final ChunkSkyLightSources sources, final int chunkX, final int chunkZ,
            final int maxY, final int below) {
        // MIN_VALUE + 1 leaves no lower bound while the MIN_VALUE "no source" result is still
        // rejected.
        return openSkyCellsBelow(sky, sources, chunkX, chunkZ,
                Integer.MIN_VALUE + 1, maxY, below);
    }

    // Same, but only for sources between `minY` (incl.) and `maxY` (incl.).
    static int openSkyCellsBelow(final LayerLightEventListener sky,
            final ChunkSkyLightSources sources, final int chunkX, final int chunkZ,
            final int minY, final int maxY, final int below) {
        final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        int count = 0;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                final int y = sources.getLowestSourceY(lx, lz);
                // Integer.MIN_VALUE means the column has no sky-light source.
                if (y == Integer.MIN_VALUE || y < minY || y > maxY) continue;
                // `below` 1 counts cells at light 0; 15 counts any cell below full light.
                if (sky.getLightValue(cell.set(
                        (chunkX << 4) + lx, y, (chunkZ << 4) + lz)) < below) count++;
            }
        }
        return count;
    }

    private static void scan(final ClientLevel level) {
        final Minecraft mc = Minecraft.getInstance();
        final var player = mc.player;
        if (player == null || player.level() != level) return;
        final int radius = mc.options.getEffectiveRenderDistance();
        // Arithmetic shift floors negatives: block -1 is chunk -1, not 0.
        final int centerX = player.getBlockX() >> 4;
        final int centerZ = player.getBlockZ() >> 4;

        final boolean hasSky = level.dimensionType().hasSkyLight();
        final LayerLightEventListener sky = level.getLightEngine()
                .getLayerListener(LightLayer.SKY);

        // Chunks that hold stale or drawn-dark sections.
        final LongOpenHashSet staleChunks = new LongOpenHashSet();
        for (final var it = STALE.iterator(); it.hasNext(); ) {
            final long key = it.next();
            staleChunks.add(ChunkPos.pack(SectionPos.x(key), SectionPos.z(key)));
        }
        final LongOpenHashSet drawnDarkChunks = new LongOpenHashSet();
        for (final var it = DRAWN_DARK.iterator(); it.hasNext(); ) {
            final long key = it.next();
            drawnDarkChunks.add(ChunkPos.pack(SectionPos.x(key), SectionPos.z(key)));
        }

        int present = 0;
        int lit = 0;
        int held = 0;
        int unlit = 0;     // chunks not lit yet
        int dark = 0;      // lit chunks with open-sky cells at sky light 0
        int dim = 0;       // lit chunks with open-sky cells below full sky light
        int staleN = 0;    // lit chunks with sections meshed before they were lit
        int drawnDark = 0; // chunks with sections drawn dark
        long darkCells = 0;
        long dimCells = 0;
        final StringBuilder darkList = new StringBuilder();
        final StringBuilder staleList = new StringBuilder();
        final StringBuilder unlitList = new StringBuilder();
        final StringBuilder drawnDarkList = new StringBuilder();
        // Covers (2r+1)^2 chunks, e.g. radius 12 gives 625.
        for (int cz = centerZ - radius; cz <= centerZ + radius; cz++) {
            for (int cx = centerX - radius; cx <= centerX + radius; cx++) {
                final LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) continue;
                present++;
                final long columnKey = ChunkPos.pack(cx, cz);
                // Checked before the held/unlit skips, so drawn-dark covers every present chunk;
                // stale only counts lit ones.
                if (drawnDarkChunks.contains(columnKey)) {
                    drawnDark++;
                    list(drawnDarkList, drawnDark, cx, cz);
                }
                // Held chunks count toward neither lit nor unlit.
                if (ClientLight.isHeld(columnKey)) {
                    held++;
                    continue;
                }
                if (!ClientLight.isLit(columnKey)) {
                    unlit++;
                    list(unlitList, unlit, cx, cz);
                    continue;
                }
                lit++;
                if (staleChunks.contains(columnKey)) {
                    staleN++;
                    list(staleList, staleN, cx, cz);
                }
                // Without sky light, dark and dim stay 0.
                if (!hasSky) continue;
                final int darkHere = openSkyCellsBelow(sky, chunk.getSkyLightSources(),
                        cx, cz, level.getMaxY(), 1);
                final int dimHere = openSkyCellsBelow(sky, chunk.getSkyLightSources(),
                        cx, cz, level.getMaxY(), 15);
                if (darkHere > 0) {
                    dark++;
                    darkCells += darkHere;
                    list(darkList, dark, cx, cz);
                }
                if (dimHere > 0) {
                    dim++;
                    dimCells += dimHere;
                }
            }
        }

        DebugStats.note("world.lightScan", String.format(Locale.ROOT,
                        "present=%d lit=%d held=%d unlit=%d dark=%d darkCells=%d"
                        + " dim=%d dimCells=%d stale=%d staleSections=%d"
                        + " drawnDark=%d drawnDarkSections=%d late=%d",
                present, lit, held, unlit, dark, darkCells, dim, dimCells,
                staleN, STALE.size(), drawnDark, DRAWN_DARK.size(),
                DebugStats.get("world.lightLate")));
        // Coordinate lists go on separate lines.
        DebugStats.note("world.lightScan.dark", darkList.toString());
        DebugStats.note("world.lightScan.stale", staleList.toString());
        DebugStats.note("world.lightScan.unlit", unlitList.toString());
        DebugStats.note("world.lightScan.drawnDark", drawnDarkList.toString());
    }

    private static void list(final StringBuilder out, final int n, final int cx, final int cz) {
        // n is the 1-based count, so only the first LISTED (24) chunks are listed; counts stay
        // complete.
        if (n > LISTED) return;
        if (!out.isEmpty()) out.append(' ');
        out.append(cx).append(',').append(cz);
    }
}
