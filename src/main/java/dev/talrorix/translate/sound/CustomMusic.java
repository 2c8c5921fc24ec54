/*
 * Sends music-channel payloads for a session: play or queue a looked-up Java sound, stop it, or
 * change its volume. A successful play sets the session's customMusic flag, and stop only sends
 * when that flag is set, so a stop with no earlier play sends nothing.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import net.minecraft.sounds.SoundSource;

/** Plays arbitrary Java sounds on the MUSIC channel. */
final class CustomMusic {
    private CustomMusic() {}

    static void play(TalrorixSession session, String track, float volume, float fade, boolean loop, boolean queue) {
        // A null track skips the lookup and takes the logging branch, keyed by the track name.
        JavaSound sound = track == null ? null : LevelSounds.sound(session, track);
        if (sound == null) {
            session.state(SoundState.class).logOnce("music:" + track, "No Java sound for music track {}", track);
            return;
        }
        session.state(SoundState.class).customMusic = true;
        DebugStats.inc("sound.music");
        // Volume is clamped to 0..1 and fade floored at 0, so 1.4 becomes 1.0 and -2 becomes 0.
        SoundPackets.payload(session, new SoundPayloads.Music(
                queue ? SoundPayloads.MusicOp.QUEUE : SoundPayloads.MusicOp.PLAY,
                sound.withSource(SoundSource.MUSIC).id(), Math.clamp(volume, 0.0f, 1.0f), Math.max(0f, fade), loop));
    }

    static void stop(TalrorixSession session, float fade) {
        SoundState state = session.state(SoundState.class);
        if (!state.customMusic) {
            return;
        }
        state.customMusic = false;
        SoundPackets.payload(session, new SoundPayloads.Music(
                SoundPayloads.MusicOp.STOP, null, 0, Math.max(0f, fade), false));
    }

    /**
     * Unlike stop, this sends whether or not customMusic is set.
     */
    static void volume(TalrorixSession session, float volume) {
        SoundPackets.payload(session, new SoundPayloads.Music(
                SoundPayloads.MusicOp.VOLUME, null, Math.clamp(volume, 0.0f, 1.0f), 0, false));
    }
}
