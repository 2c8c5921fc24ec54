/*
 * Receives sound, update, music, particle and reset payloads through handlers registered once, and
 * keeps all their state in static fields. Played sounds are kept in a handle map so later update
 * payloads can stop, fade, seek, pause or resume them. Music plays one track at a time with a
 * queue behind it, and the end-of-tick hook advances the tick counter, drops handles whose sounds
 * ended, and starts the next queued track when the current one ends or never starts. reset ends
 * every tracked sound and returns the state to its defaults.
 */
package dev.talrorix.translate.sound.client;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.sound.SoundEngineAccessor;
import dev.talrorix.mixin.sound.SoundManagerAccessor;
import dev.talrorix.translate.movement.MovementModule;
import dev.talrorix.translate.sound.SoundPayloads;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Plays the sounds and music sent as payloads, keeps them by handle so later updates reach them,
 * and spawns particles relative to entities.
 */
public final class ClientSounds {
    /**
     * Sounds by server handle; entries leave on STOP, on reuse of the handle, in tick's prune and
     * on reset.
     */
    private static final Long2ObjectMap<HandleSound> HANDLES = new Long2ObjectOpenHashMap<>();
    /**
     * Music payloads waiting behind the current track, started in order by tick.
     */
    private static final ArrayDeque<SoundPayloads.Music> QUEUE = new ArrayDeque<>();
    private static final RandomSource RANDOM = RandomSource.create();

    /** Ticks to wait for music to appear before concluding it never started. */
    private static final int MUSIC_START_TICKS = 100;

    /**
     * The current track; musicStarted is set once the engine reports it active, and musicWait
     * counts the ticks before that.
     */
    private static HandleSound music;
    private static boolean musicStarted;
    private static int musicWait;
    /** Whether custom music is playing or queued. */
    private static boolean musicActive;
    /**
     * Target music volume, kept across tracks and restored to 1 on reset.
     */
    private static float musicVolume = 1f;
    private static boolean registered;
    /**
     * Incremented at the end of every client tick; ClientSoundLog reads it to compare play times.
     */
    private static long ticks;
    /**
     * Volatile, so hasState reads the latest value without taking a lock.
     */
    private static volatile boolean hasState;

    private ClientSounds() {}

    /**
     * Synchronized with the flag, so repeated calls register the handlers and tick hook only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        ClientPayloads.register(SoundPayloads.Play.class, ClientSounds::play);
        ClientPayloads.register(SoundPayloads.Update.class, ClientSounds::update);
        ClientPayloads.register(SoundPayloads.Music.class, ClientSounds::music);
        ClientPayloads.register(SoundPayloads.EntityParticles.class, ClientSounds::entityParticles);
        ClientPayloads.register(SoundPayloads.Reset.class, p -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(ClientSounds::tick);
    }

    public static boolean customMusicActive() {
        return musicActive;
    }

    /** Whether a sound or music track has been started since the last reset. */
    public static boolean hasState() {
        return hasState;
    }

    static void play(SoundPayloads.Play p) {
        hasState = true;
        Minecraft minecraft = Minecraft.getInstance();
        HandleSound sound = new HandleSound(p.sound(), p.source(), p.x(), p.y(), p.z(), p.attachEntity(),
                p.volume(), p.pitch(), p.loops(), p.seed());

        // A sound sent without a handle is not tracked, so no update can reach it afterwards.
        if (p.handle() != SoundPayloads.NO_HANDLE) {
            HandleSound old = HANDLES.put(p.handle(), sound);
            // Reusing a handle replaces the sound playing under it.
            if (old != null) {
                old.end();
            }
        }

        if (p.startSeconds() > 0) {
            sound.startAt(p.startSeconds());
        }
        // A positive delay goes through the engine's delayed queue, which tick's prune also checks
        // so a waiting sound keeps its handle.
        if (p.delayTicks() > 0) {
            minecraft.getSoundManager().playDelayed(sound, p.delayTicks());
        } else {
            minecraft.getSoundManager().play(sound);
        }
    }

    static void update(SoundPayloads.Update u) {
        HandleSound sound = HANDLES.get(u.handle());
        if (sound == null) {
            // The sound is gone; an update to it is simply dropped.
            return;
        }

        switch (u.op()) {
            case STOP -> {
                // The handle is removed first, so later updates to it are dropped.
                HANDLES.remove(u.handle());
                sound.end();
            }
            case VOLUME -> sound.setVolume(u.value());
            case PITCH -> sound.setPitch(u.value());
            case FADE -> sound.fade(u.value(), u.seconds());
            case SEEK -> {
                if (sound.isStreaming()) {
                    // A stream has no position to move: restart it further in and let the old one end
                    HandleSound restarted = sound.restartAt(u.value());
                    // The handle now points at the restarted instance, so later updates reach it
                    // rather than the one being ended.
                    HANDLES.put(u.handle(), restarted);
                    sound.end();
                    Minecraft.getInstance().getSoundManager().play(restarted);
                } else {
                    sound.seek(u.value());
                }
            }
            case PAUSE -> sound.pause();
            case RESUME -> sound.resume();
            // Other update ops are ignored.
            default -> {}
        }
    }

    static void music(SoundPayloads.Music m) {
        switch (m.op()) {
            case PLAY -> {
                // PLAY discards the queue and fades out the current track before starting the new
                // one at once.
                QUEUE.clear();
                fadeOut(m.fadeSeconds());
                start(m);
            }
            case QUEUE -> {
                // With no current track, a queued payload starts immediately; otherwise tick
                // starts it once the current one ends.
                if (music == null) {
                    start(m);
                } else {
                    QUEUE.addLast(m);
                    musicActive = true;
                }
            }
            case STOP -> {
                QUEUE.clear();
                fadeOut(m.fadeSeconds());
            }
            case VOLUME -> {
                // Set even before music starts, so the first track is heard at the right level.
                musicVolume = m.volume();
                if (music != null) {
                    music.setVolume(musicVolume);
                }
            }
            default -> {}
        }
    }

    /**
     * Example: volume 0.8 with fadeSeconds 2 creates the sound at volume 0 and fades it to 0.8
     * over 2 seconds; with fadeSeconds 0 it starts at 0.8.
     */
    private static void start(SoundPayloads.Music m) {
        hasState = true;
        Minecraft minecraft = Minecraft.getInstance();
        // The track's target volume; with a fade it starts silent and ramps up to it
        musicVolume = m.volume();
        HandleSound sound = HandleSound.atListener(m.sound(), SoundSource.MUSIC,
                m.fadeSeconds() > 0 ? 0 : musicVolume, m.loop(), RANDOM.nextLong());
        if (m.fadeSeconds() > 0) {
            sound.fade(musicVolume, m.fadeSeconds());
        }

        // Stop vanilla music so it does not play over this track.
        minecraft.getMusicManager().stopPlaying();

        // Resetting the start state gives the new track a fresh MUSIC_START_TICKS wait in tick.
        music = sound;
        musicStarted = false;
        musicWait = 0;
        musicActive = true;
        minecraft.getSoundManager().play(sound);
    }

    private static void fadeOut(float seconds) {
        // music is cleared before fading, so tick stops watching the old track while it fades on
        // untracked.
        HandleSound current = music;
        music = null;
        if (current == null) {
            // With nothing playing, music stays active only if a track is queued; on STOP the
            // queue is already empty, so this yields false.
            musicActive = !QUEUE.isEmpty();
            return;
        }
        if (seconds > 0) {
            current.fade(0, seconds);
        } else {
            current.end();
        }
        musicActive = false;
    }

    /**
     * Positions are offsets from the entity, with MovementModule.EYE_OFFSET added for players; a
     * missing level or entity drops the payload.
     */
    static void entityParticles(SoundPayloads.EntityParticles p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Entity entity = level.getEntity(p.entityId());
        if (entity == null) {
            return;
        }
        double x = entity.getX() + p.x();
        double y = entity.getY() + p.y() + (entity instanceof Player ? MovementModule.EYE_OFFSET : 0);
        double z = entity.getZ() + p.z();

        // A count of 0 spawns one particle with dx, dy, dz as a direction scaled by speed: speed
        // 0.5 and dx 2 give an x velocity of 1.0.
        if (p.count() == 0) {
            level.addParticle(p.particle(), x, y, z, p.speed() * p.dx(), p.speed() * p.dy(), p.speed() * p.dz());
            return;
        }
        RandomSource random = level.getRandom();
        // Otherwise each particle is spread by Gaussian noise scaled by dx, dy, dz and gets a
        // Gaussian velocity scaled by speed.
        for (int i = 0; i < p.count(); i++) {
            level.addParticle(p.particle(),
                    x + random.nextGaussian() * p.dx(),
                    y + random.nextGaussian() * p.dy(),
                    z + random.nextGaussian() * p.dz(),
                    random.nextGaussian() * p.speed(),
                    random.nextGaussian() * p.speed(),
                    random.nextGaussian() * p.speed());
        }
    }

    /**
     * Wraps the stream of a handle sound that should start partway, so its pending offset in
     * seconds is skipped before it plays.
     */
    public static CompletableFuture<AudioStream> wrapStream(SoundInstance instance,
            CompletableFuture<AudioStream> stream) {
        if (!(instance instanceof HandleSound sound)) {
            return stream;
        }
        float offset = sound.takeStreamOffset();
        // With no positive offset the stream is passed through unchanged.
        if (offset <= 0) {
            return stream;
        }
        DebugStats.inc("sound.client.streamSeek");
        // Skipping runs on the non-critical IO pool; an IOException becomes a CompletionException,
        // so the returned future completes exceptionally.
        return stream.thenApplyAsync(inner -> {
            try {
                return new SkippingAudioStream(inner, offset).skipNow();
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool());
    }

    static long ticks() {
        return ticks;
    }

    private static void tick(Minecraft minecraft) {
        ticks++;
        if (!HANDLES.isEmpty()) {
            SoundManager manager = minecraft.getSoundManager();
            // The engine's delayed sounds, reached through accessors
            Map<SoundInstance, Integer> queued =
                    ((SoundEngineAccessor) ((SoundManagerAccessor) manager).talrorix$soundEngine())
                            .talrorix$queuedSounds();
            // A sound counts as live if the engine reports it active or still holds it in the
            // delayed queue.
            prune(HANDLES, manager::isActive, queued::containsKey);
        }
        if (music == null) {
            return;
        }
        boolean active = minecraft.getSoundManager().isActive(music);
        if (active) {
            musicStarted = true;
            return;
        }
        // A track that has not started yet gets up to MUSIC_START_TICKS; otherwise move on to the
        // next queued one.
        if (musicStarted || music.isStopped() || ++musicWait >= MUSIC_START_TICKS) {
            // The track is dropped once it has played and gone inactive, is stopped, or has stayed
            // inactive for MUSIC_START_TICKS ticks without starting; musicWait reaches 100 on the
            // hundredth such tick.
            music = null;
            SoundPayloads.Music next = QUEUE.pollFirst();
            if (next != null) {
                start(next);
            } else {
                musicActive = false;
            }
        }
    }

    /** Drops handles whose sounds have stopped or are neither playing nor queued in the engine. */
    static void prune(Long2ObjectMap<HandleSound> handles, Predicate<SoundInstance> active,
            Predicate<SoundInstance> queued) {
        // Removing through the values view removes the whole map entry.
        handles.values().removeIf(sound -> sound.isStopped() || (!active.test(sound) && !queued.test(sound)));
    }

    /**
     * Ends every tracked sound and the current track, empties the queue, restores volume 1 and
     * clears ClientSoundLog's recent plays too.
     */
    public static void reset() {
        for (HandleSound sound : HANDLES.values()) {
            sound.end();
        }
        HANDLES.clear();
        QUEUE.clear();
        if (music != null) {
            music.end();
        }
        music = null;
        musicActive = false;
        musicStarted = false;
        musicVolume = 1f;
        hasState = false;
        ClientSoundLog.reset();
    }
}
