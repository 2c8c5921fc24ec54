package dev.talrorix.translate.sound.client;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.SessionManager;

import java.util.ArrayDeque;
import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps the last few sounds the client played for the debug stats, and counts plays of the same
 * sound that land close together in time and place.
 */
public final class ClientSoundLog {
    private static final int KEEP = 12;
    /**
     * Plays at most this many client ticks apart can count as doubled.
     */
    private static final long DOUBLE_TICKS = 6;
    /** Distance within which two plays of the same sound count as a doubled one. */
    private static final double DOUBLE_DISTANCE = 0.75;

    private record Entry(Identifier id, double x, double y, double z, long tick) {}

    private static final ArrayDeque<Entry> RECENT = new ArrayDeque<>();

    private ClientSoundLog() {}

    /** Records a sound the client is about to play, while a session is active. */
    public static void record(SoundInstance instance) {
        if (instance == null || !SessionManager.isActive()) {
            return;
        }
        Identifier id = instance.getIdentifier();
        SoundSource source = instance.getSource();
        DebugStats.inc("sound.client.played");
        long tick = ClientSounds.ticks();
        // Relative, weather, music and UI sounds are logged but never checked for doubling.
        boolean positional = !instance.isRelative()
                && source != SoundSource.WEATHER && source != SoundSource.MUSIC && source != SoundSource.UI;
        Entry entry = new Entry(id, instance.getX(), instance.getY(), instance.getZ(), tick);
        if (positional) {
            for (Entry e : RECENT) {
                // RECENT is newest first, so once one entry is too old, every later one is too.
                if (tick - e.tick > DOUBLE_TICKS) {
                    break;
                }
                if (e.id.equals(id)) {
                    double dx = e.x - entry.x, dy = e.y - entry.y, dz = e.z - entry.z;
                    // Written as a negated greater-than, so a NaN distance counts as doubled.
                    if (!(dx * dx + dy * dy + dz * dz > DOUBLE_DISTANCE * DOUBLE_DISTANCE)) {
                        DebugStats.inc("sound.client.doubled");
                        DebugStats.note("sound.client.lastDouble", describe(entry));
                        // One doubled hit is counted per play at most.
                        break;
                    }
                }
            }
        }
        RECENT.addFirst(entry);
        while (RECENT.size() > KEEP) {
            RECENT.removeLast();
        }
        StringBuilder note = new StringBuilder();
        for (Entry e : RECENT) {
            if (!note.isEmpty()) {
                note.append(' ');
            }
            note.append(describe(e));
        }
        DebugStats.note("sound.client.recent", note.toString());
    }

    private static String describe(Entry e) {
        // The minecraft namespace is dropped to keep the note short.
        String id = "minecraft".equals(e.id.getNamespace()) ? e.id.getPath() : e.id.toString();
        return String.format(Locale.ROOT, "%s@%.1f,%.1f,%.1f", id, e.x, e.y, e.z);
    }

    public static void reset() {
        RECENT.clear();
    }
}
