package dev.talrorix.translate.sound;

import dev.talrorix.Talrorix;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.LongSupplier;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Session-scoped memory of recent effects and sounds, used to pair a sound with the effect that
 * accounts for it and to spot repeats of the same sound within a short window.
 */
public final class SoundState {
    /** How long a remembered effect or sound stays eligible for matching. */
    static final long ECHO_WINDOW_NANOS = 1_000_000_000L;
    /** At most this many sounds are remembered; older ones are forgotten. */
    static final int PLAYED_RING = 48;
    /** Radius that matches any position. */
    static final double ANYWHERE = Double.POSITIVE_INFINITY;
    /** From a player entity's feet to its eye position. */
    static final float LOCAL_EYE_HEIGHT = 1.62001F;
    /** Client and record handles remembered at most. */
    static final int MAX_HANDLES = 1024;
    /** Untranslated sounds and effects kept for the session; past it they stop being logged. */
    static final int MAX_LOGGED = 512;
    /** Marker added once the log limit is reached, so the limit is announced only once. */
    private static final String LOG_LIMIT_KEY = "\0limit";
    /** Longest log key or string argument kept, so one that is not really an id cannot grow it. */
    static final int MAX_LOGGED_LENGTH = 160;

    /** What a remembered entry stands for; lookups only match entries of their own kind. */
    enum Kind {
        LOCAL_HURT,
        FIREWORK,
        ITEM_PICKUP,
        XP_PICKUP,
        GUARDIAN_CURSE,
        DEATH_SMOKE,
        ENTITY_SOUND,
        BONE_MEAL;
    }

    /**
     * One noted effect, kept for the matching window. {@code claimed} keeps each of its sounds from
     * being claimed through it more than once.
     */
    static final class Recent {
        final Kind kind;
        final long time;
        /** An entity the effect belongs to, or -1 when it is not tied to one. */
        final long uniqueId;
        final float x, y, z;
        /** How far a sound may play from the position, or {@link #ANYWHERE}. */
        final double radius;
        /** The sounds this effect accounts for, each claimable once through {@link #claimExpected}. */
        final Set<Identifier> sounds;
        /** The sounds already claimed through this effect. */
        final Set<Identifier> claimed = new HashSet<>(2);

        Recent(Kind kind, long time, long uniqueId, float x, float y, float z, double radius, Set<Identifier> sounds) {
            this.kind = kind;
            this.time = time;
            this.uniqueId = uniqueId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.sounds = sounds;
        }

        /**
         * A radius of ANYWHERE matches anything, even an unknown position. Otherwise a shared
         * entity id matches before position is looked at, and -1 on either side never counts as a
         * shared id.
         */
        boolean near(long otherId, double ox, double oy, double oz, double r) {
            if (r == ANYWHERE) {
                return true;
            }
            // An id present on both sides wins over position.
            if (uniqueId != -1 && otherId != -1 && uniqueId == otherId) {
                return true;
            }
            // NaN marks an unknown position on either side, and it never matches by distance.
            if (Double.isNaN(ox) || Float.isNaN(x)) {
                return false;
            }
            double dx = x - ox, dy = y - oy, dz = z - oz;
            // Squared distances avoid a square root. For example, r = 2 matches an offset of (1,
            // 1, 1), since 3 <= 4, but not (2, 1, 0), since 5 > 4.
            return dx * dx + dy * dy + dz * dz <= r * r;
        }
    }

    /** One sound played recently, kept so a near-identical repeat can be claimed. */
    static final class Played {
        final Identifier sound;
        final long time;
        final long uniqueId;
        final float x, y, z;
        /** Set once a later repeat has claimed this sound. */
        boolean claimed;

        Played(Identifier sound, long time, long uniqueId, float x, float y, float z) {
            this.sound = sound;
            this.time = time;
            this.uniqueId = uniqueId;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    record Jukebox(int songId, JavaSound sound) {}

    /** Randomness shared by the translator's sound code. */
    final RandomSource random = RandomSource.create();
    /** Nanosecond clock, replaceable so the matching window can be driven without real waiting. */
    LongSupplier clock = System::nanoTime;

    private final ArrayDeque<Recent> recent = new ArrayDeque<>();
    private final ArrayDeque<Played> played = new ArrayDeque<>();
    /** Distinct untranslated sounds and effects so far, bounded by {@link #MAX_LOGGED}. */
    private final Set<String> logged = new HashSet<>();

    // Local player state: the block being destroyed and the eye position.
    long localDestroyPos = java.lang.Long.MIN_VALUE;
    /**
     * NaN until the local position is known, and onLocalPlayer rejects everything while it stays
     * NaN.
     */
    float localX = Float.NaN;
    float localEyeY = Float.NaN;
    float localZ = Float.NaN;

    /** Jukeboxes by block position, so stopping one knows what it was playing. */
    final Long2ObjectOpenHashMap<Jukebox> jukeboxes = new Long2ObjectOpenHashMap<>();
    /** Record handles mapped to their jukebox, oldest dropped first. */
    final Long2LongLinkedOpenHashMap recordHandles = new Long2LongLinkedOpenHashMap();
    /** Handles of client sounds still possibly in progress, oldest dropped first. */
    final LongLinkedOpenHashSet clientHandles = new LongLinkedOpenHashSet();
    /** Whether custom music is in effect. */
    boolean customMusic;

    long now() {
        return clock.getAsLong();
    }

    /**
     * Whether a position lies on the local player: within {@code radius} horizontally and between
     * the feet and the eye, with half a block to spare either way.
     */
    boolean onLocalPlayer(double x, double y, double z, double radius) {
        if (Float.isNaN(localX) || Double.isNaN(x)) {
            return false;
        }
        double dx = x - localX, dz = z - localZ;
        if (dx * dx + dz * dz > radius * radius) {
            return false;
        }
        // Example: an eye at y = 65.62001 puts the feet at 64.0, so y is accepted from 63.5 to
        // 66.12001.
        double feet = localEyeY - LOCAL_EYE_HEIGHT;
        return y >= feet - 0.5 && y <= localEyeY + 0.5;
    }

    /** Notes an effect that accounts for no particular sound. */
    void remember(Kind kind, long uniqueId, float x, float y, float z) {
        // With no sounds and radius 0, this entry can never be claimed. It is only seen by
        // recently and recentlyAny.
        expect(kind, Set.of(), uniqueId, x, y, z, 0);
    }

    void expect(Kind kind, Set<Identifier> sounds, long uniqueId, float x, float y, float z, double radius) {
        long now = now();
        // Pruning before appending keeps the deque in time order, which prune's early stop relies
        // on.
        prune(now);
        recent.addLast(new Recent(kind, now, uniqueId, x, y, z, radius, sounds));
    }

    /** Whether an effect of the kind was noted for the given entity or near the given position. */
    boolean recently(Kind kind, long uniqueId, double x, double y, double z, double radius) {
        long now = now();
        prune(now);
        for (Recent r : recent) {
            if (r.kind == kind && r.near(uniqueId, x, y, z, radius)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any noted effect of the kind is still expected, when no position can place the sound. */
    boolean recentlyAny(Kind kind) {
        long now = now();
        prune(now);
        for (Recent r : recent) {
            if (r.kind == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claims a sound named by a nearby noted effect, at most once per effect, and returns whether
     * one was found.
     */
    boolean claimExpected(Identifier sound, long uniqueId, double x, double y, double z) {
        long now = now();
        prune(now);
        for (Recent r : recent) {
            // The oldest matching effect wins. A sound is claimed at most once per effect, so a
            // second play of it needs another effect.
            if (r.sounds.contains(sound) && !r.claimed.contains(sound) && r.near(uniqueId, x, y, z, r.radius)) {
                r.claimed.add(sound);
                return true;
            }
        }
        return false;
    }

    /** Records a sound for matching against later repeats. */
    void played(Identifier sound, long uniqueId, float x, float y, float z) {
        long now = now();
        prune(now);
        // The ring caps memory at PLAYED_RING, on top of the time window.
        if (played.size() >= PLAYED_RING) {
            played.removeFirst();
        }
        played.addLast(new Played(sound, now, uniqueId, x, y, z));
    }

    /**
     * Claims an unclaimed recent play of the same sound by the same entity or within
     * {@code radius}, and returns whether one was found.
     */
    boolean claimPlayed(Identifier sound, long uniqueId, double x, double y, double z, double radius) {
        long now = now();
        prune(now);
        for (Played p : played) {
            if (p.claimed || !p.sound.equals(sound)) {
                continue;
            }
            // -1 means no entity, so two sounds without one are never taken as the same entity.
            boolean sameEntity = uniqueId != -1 && p.uniqueId != -1 && uniqueId == p.uniqueId;
            double dx = p.x - x, dy = p.y - y, dz = p.z - z;
            // A NaN coordinate makes the distance NaN and the comparison false, so such a play
            // matches only by entity.
            if (sameEntity || dx * dx + dy * dy + dz * dz <= radius * radius) {
                p.claimed = true;
                return true;
            }
        }
        return false;
    }

    private void prune(long now) {
        Iterator<Recent> it = recent.iterator();
        // Entries are in clock order, so the first one still inside the window ends the sweep. The
        // comparison is strict: an entry exactly ECHO_WINDOW_NANOS old is kept.
        while (it.hasNext() && now - it.next().time > ECHO_WINDOW_NANOS) {
            it.remove();
        }
        Iterator<Played> p = played.iterator();
        while (p.hasNext() && now - p.next().time > ECHO_WINDOW_NANOS) {
            p.remove();
        }
    }

    /**
     * Logs the message at {@code debug} at most once per distinct key, until {@link #MAX_LOGGED}
     * keys have been seen. Reports whether the message went out.
     *
     * @param key identifies the sound or effect; shortened to {@link #MAX_LOGGED_LENGTH}
     */
    boolean logOnce(String key, String message, Object... args) {
        // Shortening comes before the lookup, so keys that share their first MAX_LOGGED_LENGTH
        // characters count as one.
        key = shorten(key);
        if (logged.contains(key)) {
            return false;
        }
        if (logged.size() >= MAX_LOGGED) {
            // The marker makes the set one larger than MAX_LOGGED. Once the marker is in, add
            // returns false, so the notice goes out only once.
            if (logged.add(LOG_LIMIT_KEY)) {
                Talrorix.LOG.debug("More than {} untranslated sounds and effects this session; no longer logging them", MAX_LOGGED);
            }
            return false;
        }
        logged.add(key);
        // Long string arguments are cut like the keys.
        for (int i = 0; i < args.length; i++) {
            // This rewrites the passed argument array in place.
            if (args[i] instanceof String s) {
                args[i] = shorten(s);
            }
        }
        Talrorix.LOG.debug(message, args);
        return true;
    }

    private static String shorten(String s) {
        return s.length() <= MAX_LOGGED_LENGTH ? s : s.substring(0, MAX_LOGGED_LENGTH);
    }

    /** Remembers a client sound handle, evicting the oldest past {@link #MAX_HANDLES}. */
    void rememberClientHandle(long handle) {
        // Remembering a handle again moves it to the newest end, so it is evicted last.
        clientHandles.addAndMoveToLast(handle);
        while (clientHandles.size() > MAX_HANDLES) {
            clientHandles.removeFirstLong();
        }
    }

    /** Remembers which jukebox a client record is playing on, evicting the oldest. */
    void rememberRecordHandle(long handle, long jukebox) {
        // A handle seen again gets the new jukebox and moves to the newest end.
        recordHandles.putAndMoveToLast(handle, jukebox);
        while (recordHandles.size() > MAX_HANDLES) {
            recordHandles.removeFirstLong();
        }
    }
}
