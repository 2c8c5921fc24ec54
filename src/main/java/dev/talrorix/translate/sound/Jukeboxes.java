package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.world.BlockTranslator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;

import org.cloudburstmc.protocol.bedrock.packet.RecordStartedPacket;

/**
 * Jukebox playback: starts and stops discs per block and keeps track of
 * the sound handles tied to them.
 */
public final class Jukeboxes {

    /** Decides whether a jukebox sits at a position; defaults to the
     *  block mirror. */
    static java.util.function.BiPredicate<TalrorixSession, BlockPos> jukeboxAt =
            Jukeboxes::mirrorHasJukebox;

    private Jukeboxes() {
        // Utility class; no instances.
    }

    /**
     * Returns false only for non-finite coordinates. Every other case counts as handled, including
     * a disc with no Java sound.
     */
    static boolean start(TalrorixSession session, String event,
                         float x, float y, float z) {
        if (!Dedupe.finite(x, y, z)) {
            return false;
        }
        SoundState state = session.state(SoundState.class);
        // containing floors each coordinate, so 12.7, 64.2, -3.4 becomes block 12, 64, -4.
        BlockPos pos = BlockPos.containing(x, y, z);
        // One disc per jukebox: restarting an already-playing jukebox
        // replaces its track instead of layering a second one over it.
        stopAt(session, state, pos);

        if (startSong(session, state, event, pos)) {
            return true;
        }

        // No registry song to start: fall back on a positional record
        // sound at the block.
        JavaSound sound = LevelSounds.sound(session, event);
        if (sound == null) {
            state.logOnce("disc:" + event, "No Java sound for disc {}", event);
            return true;
        }
        sound = sound.withSource(net.minecraft.sounds.SoundSource.RECORDS);
        // Song id -1 marks a record-sound entry, so stopAt stops it by sound id instead of by
        // level event.
        state.jukeboxes.put(pos.asLong(), new SoundState.Jukebox(-1, sound));
        // The 0.5 offsets play the sound from the block centre.
        SoundPackets.positional(session, sound,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4f, 1f);
        DebugStats.inc("sound.jukebox.record");
        return true;
    }

    /** Routes a {@code record.*} play-sound at a jukebox into the song
     *  start path. */
    static boolean fromPlaySound(TalrorixSession session, String name,
                                 float x, float y, float z, Long handle) {
        // Declines, leaving the sound to other paths, for non-record names, non-finite positions,
        // blocks without a jukebox, names with no registry song, and server-pack sounds.
        if (!name.startsWith("record.") || !Dedupe.finite(x, y, z)) {
            return false;
        }
        BlockPos pos = BlockPos.containing(x, y, z);
        // Only a sound at an actual jukebox may restart its disc.
        if (!jukeboxAt.test(session, pos)) {
            return false;
        }
        SoundState state = session.state(SoundState.class);
        if (songId(session, name) < 0 || LevelSounds.fromServerPack(session, name)) {
            return false;
        }
        // Clears any disc already at the block before starting, as start does.
        stopAt(session, state, pos);
        startSong(session, state, name, pos);
        if (handle != null) {
            // Correlate translated effects attached to this playSound.
            state.rememberRecordHandle(handle, pos.asLong());
        }
        return true;
    }

    /** Starts the registry song for the event at the block, if there is one. */
    private static boolean startSong(TalrorixSession session, SoundState state,
                                     String event, BlockPos pos) {
        // Server-pack sounds are not played as registry songs.
        if (LevelSounds.fromServerPack(session, event)) {
            return false;
        }
        int song = songId(session, event);
        if (song < 0) {
            return false;
        }
        // The entry is stored before the packet goes out, so a later stop at this block finds it.
        state.jukeboxes.put(pos.asLong(), new SoundState.Jukebox(song, null));
        // Level event 1010 carries the registry song id. stopAt ends it with 1011 at the same
        // position.
        SoundPackets.levelEvent(session, 1010, pos, song);
        DebugStats.inc("sound.jukebox.song");
        return true;
    }

    /** Stops the disc at the position, or one within Manhattan distance 2;
     *  otherwise stops every record sound. */
    static void stop(TalrorixSession session, float x, float y, float z) {
        SoundState state = session.state(SoundState.class);
        if (Dedupe.finite(x, y, z)) {
            BlockPos pos = BlockPos.containing(x, y, z);
            if (stopAt(session, state, pos)) {
                return;
            }
            // Within Manhattan distance 2 of a known disc.
            for (var e : state.jukeboxes.long2ObjectEntrySet()) {
                BlockPos b = BlockPos.of(e.getLongKey());
                // A stop at 10,64,10 matches a disc at 11,64,11 (distance 2) but not one at
                // 11,65,11 (distance 3).
                if (b.distManhattan(pos) <= 2) {
                    stopAt(session, state, b);
                    return;
                }
            }
        }
        // Couldn't attribute the stop: silence the records channel rather
        // than risk dropping it.
        session.sendJava(new ClientboundStopSoundPacket(
                null, net.minecraft.sounds.SoundSource.RECORDS));
    }

    /**
     * Removes the entry before stopping, so a second stop at the same block returns false and
     * sends nothing.
     */
    private static boolean stopAt(TalrorixSession session, SoundState state,
                                  BlockPos pos) {
        SoundState.Jukebox j = state.jukeboxes.remove(pos.asLong());
        if (j == null) {
            return false;
        }
        if (j.songId() >= 0) {
            SoundPackets.levelEvent(session, 1011, pos, 0);
        } else {
            // Stops only this disc's sound id on the records channel, leaving other records
            // playing.
            session.sendJava(new ClientboundStopSoundPacket(
                    j.sound().id(), net.minecraft.sounds.SoundSource.RECORDS));
        }
        DebugStats.inc("sound.jukebox.stop");
        return true;
    }

    /** Remembers the server sound handle of a record started at a block. */
    static void onRecordStarted(TalrorixSession session, RecordStartedPacket packet) {
        if (packet.getBlockPos() == null) {
            return;
        }
        // Rebuilt as a Java BlockPos so asLong gives the same key that the jukebox map uses.
        BlockPos pos = new BlockPos(packet.getBlockPos().getX(),
                packet.getBlockPos().getY(), packet.getBlockPos().getZ());
        session.state(SoundState.class)
                .rememberRecordHandle(packet.getServerSoundHandle(), pos.asLong());
        DebugStats.inc("sound.jukebox.recordStarted");
    }

    /**
     * Returns false for unknown handles. It also returns false for client handles with no disc at
     * their block.
     */
    static boolean stopHandle(TalrorixSession session, long handle) {
        SoundState state = session.state(SoundState.class);
        if (!state.recordHandles.containsKey(handle)) {
            return false;
        }
        // The handle is forgotten here even when nothing ends up being stopped.
        long pos = state.recordHandles.remove(handle);
        if (stopAt(session, state, BlockPos.of(pos))) {
            return true;
        }
        // Client-side handles are left alone.
        if (state.clientHandles.contains(handle)) {
            return false;
        }
        session.sendJava(new ClientboundStopSoundPacket(
                null, net.minecraft.sounds.SoundSource.RECORDS));
        return true;
    }

    /** The now-playing popup is never consumed. */
    public static boolean consumeNowPlayingPopup(TalrorixSession session) {
        return false;
    }

    /**
     * Maps a record sound name to its jukebox_song registry id, or -1 when
     * there is none.
     */
    static int songId(TalrorixSession session, String event) {
        // "record.cat" becomes "minecraft:cat" and "record.pack:song" becomes "pack:song". A name
        // without the prefix is used as it stands.
        String id = event.startsWith("record.") ? event.substring("record.".length()) : event;
        // Namespaced names carry their pack namespace; bare names are
        // vanilla.
        net.minecraft.resources.Identifier name = net.minecraft.resources.Identifier
                .tryParse(id.indexOf(':') >= 0 ? id : "minecraft:" + id);
        if (name == null) {
            return -1;
        }
        var songs = session.registryAccess()
                .lookup(net.minecraft.core.registries.Registries.JUKEBOX_SONG);
        // A session without a jukebox_song registry has no songs, so every name maps to -1.
        if (songs.isEmpty()) {
            return -1;
        }
        var song = songs.get().getValue(name);
        return song == null ? -1 : songs.get().getId(song);
    }

    private static boolean mirrorHasJukebox(TalrorixSession session, BlockPos pos) {
        // A block not yet in the mirror counts as no jukebox.
        return BlockTranslator.isKnown(session, pos)
                && "minecraft:jukebox".equals(BlockTranslator.bedrockName(
                session, BlockTranslator.bedrockAt(session, pos)));
    }
}
