/*
 * Translates Bedrock sound playback packets into Java sound packets and managed-sound payloads.
 * onPlaySound resolves the Bedrock name through LevelSounds, lets Jukeboxes claim offset-free
 * plays, drops echoes through Dedupe and records the play in SoundState. It then sends a managed
 * Play payload, an entity sound or a positional sound. onUpdateSoundData turns each optional
 * member of an update into one Update payload against a server handle, and a stop removes that
 * handle from the set onPlaySound remembered. Stops, audio-content packets and the two
 * music-status handlers reuse the same lookup or only log.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.sound.FadeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.PauseSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.ResumeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SeekToSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SetPitchSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.SetVolumeSoundData;
import org.cloudburstmc.protocol.bedrock.data.sound.StopSoundData;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundMusicPlaybackFailurePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundOnlineMusicPlaybackResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundPlayAudioContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundUpdateSoundDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlaySoundPacket;
import org.cloudburstmc.protocol.bedrock.packet.StopSoundPacket;

/** PlaySound/StopSound/UpdateSound/PlayAudioContent families and playback-status plumbing. */
public final class PlaySounds {

    private PlaySounds() {
    }

    /** PlaySoundPacket: jukebox and echo checks, then a managed, entity-attached or positional Java sound. */
    static void onPlaySound(TalrorixSession session, PlaySoundPacket packet) {
        String name = packet.getSound();
        // A null or empty name has nothing to look up, so the packet is ignored.
        if (name == null || name.isEmpty()) return;
        SoundState state = session.state(SoundState.class);
        JavaSound sound = LevelSounds.sound(session, name);
        if (sound == null) {
            DebugStats.inc("sound.playSound.unknown");
            DebugStats.note("sound.playSound.lastUnknown", name);
            state.logOnce("play:" + name, "No Java sound for Bedrock sound {} (not vanilla and not in the session pack)", name);
            return;
        }
        DebugStats.inc("sound.playSound");
        Vector3f pos = packet.getPosition();
        // A missing position becomes NaN on every axis; later steps test the position through
        // Dedupe.finite.
        float x = pos == null ? Float.NaN : pos.getX(), y = pos == null ? Float.NaN : pos.getY(), z = pos == null ? Float.NaN : pos.getZ();
        float volume = packet.getVolume(), pitch = packet.getPitch();
        Long handle = packet.getServerSoundHandle();
        int loops = packet.getLoopCount();
        Float start = packet.getPlaybackPositionSeconds();
        Float delay = packet.getStartDelaySeconds();
        DebugStats.note("sound.playSound.last", name + " loop=" + loops + " handle=" + handle
                + " start=" + start + " delay=" + delay + " bypass=" + packet.isBypassListenerRangeCheck()
                + " attach=" + (packet.getSoundAttachOptions() != null));

        // Only offset-free plays may be taken over by a jukebox.
        boolean offset = start != null && start > 0;
        // A true result means the jukebox logic consumed the play, so nothing else is sent.
        if (!offset && Jukeboxes.fromPlaySound(session, name, x, y, z, handle)) return;

        int attach = SoundPayloads.NO_ENTITY;
        long source = -1L;
        // Without attach options, attach stays NO_ENTITY and the dedupe source stays -1.
        if (packet.getSoundAttachOptions() != null) {
            long runtimeId = packet.getSoundAttachOptions().getEntityToAttachToRuntimeId();
            EntityTracker tracker = session.state(EntityTracker.class);
            attach = tracker.javaId(runtimeId);
            source = Dedupe.sourceId(session, runtimeId);
        }
        // Handle-less sounds at a finite position that echo a recent play are dropped.
        if (handle == null && Dedupe.finite(x, y, z) && Dedupe.echo(session, sound.id(), source, x, y, z)) return;
        // Only plays that got past the echo check are recorded, so later echoes are compared
        // against them.
        state.played(sound.id(), source, x, y, z);
        // Unattached sounds that ignore range or have no position are played on entity 1.
        if (attach == SoundPayloads.NO_ENTITY && (packet.isBypassListenerRangeCheck() || !Dedupe.finite(x, y, z))) attach = EntityTracker.LOCAL_PLAYER_JAVA_ID;

        // A negative loop count is treated as no repeats.
        int repeats = Math.max(0, loops);
        // A handle, repeats, a start offset or a start delay each need the managed payload; other
        // plays use ordinary Java sound packets.
        boolean managed = handle != null || repeats > 0 || offset || (delay != null && delay > 0);
        if (managed) {
            // A handle-less managed play is sent with NO_HANDLE. Only real handles are remembered,
            // so a later stop update can forget them.
            long h = handle == null ? SoundPayloads.NO_HANDLE : handle;
            if (handle != null) state.rememberClientHandle(h);
            // Seconds become ticks rounded up, so a 0.12 s delay gives 2.4 and then 3 ticks.
            int delayTicks = delay == null ? 0 : Math.max(0, Mth.ceil(delay * 20.0F));
            SoundPackets.payload(session, new SoundPayloads.Play(h, sound.id(), sound.source(),
                    x, y, z, attach, volume, pitch, repeats, delayTicks,
                    offset ? start : 0.0F, SoundPackets.seed(session)));
            DebugStats.inc("sound.playSound.managed");
        } else if (attach != SoundPayloads.NO_ENTITY) {
            SoundPackets.onEntity(session, sound, attach, volume, pitch);
        } else {
            SoundPackets.positional(session, sound, x, y, z, volume, pitch);
        }
    }

    /** StopSound: all-sound and legacy music stops, and named Bedrock sounds by their Java id. */
    static void onStopSound(TalrorixSession session, StopSoundPacket packet) {
        DebugStats.inc("sound.stopSound");
        if (packet.isStoppingAllSound()) {
            // A null id and a null source stop every sound, and the jukebox map is cleared to
            // match.
            session.sendJava(new ClientboundStopSoundPacket(null, null));
            session.state(SoundState.class).jukeboxes.clear();
            return; // a full stop kills any playing disc too
        }
        // The legacy music flag stops the Java MUSIC source and CustomMusic; it can be combined
        // with a named stop below.
        if (packet.isStopMusicLegacy()) {
            session.sendJava(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
            CustomMusic.stop(session, 0.0F);
        }
        String name = packet.getSoundName();
        if (name == null || name.isEmpty()) return;
        JavaSound sound = LevelSounds.sound(session, name);
        if (sound == null) {
            session.state(SoundState.class).logOnce("stop:" + name, "StopSound for unknown Bedrock sound {}", name);
            return;
        }
        // Java stops every instance of an identifier, not one handle.
        session.sendJava(new ClientboundStopSoundPacket(sound.id(), null));
    }

    /** UpdateSound: each present optional member applied to one server handle. */
    static void onUpdateSoundData(TalrorixSession session, ClientboundUpdateSoundDataPacket packet) {
        long handle = packet.getServerSoundHandle();
        SoundState state = session.state(SoundState.class);
        // Members are applied in the order updates builds them, each as its own payload on the
        // same handle.
        for (org.cloudburstmc.protocol.bedrock.data.sound.SoundData data : updates(packet)) {
            DebugStats.inc("sound.updateSound");
            if (data instanceof StopSoundData) {
                // Jukebox handles are stopped by Jukeboxes; any other handle is forgotten before
                // the STOP payload is sent.
                if (Jukeboxes.stopHandle(session, handle)) continue;
                state.clientHandles.remove(handle);
                send(session, handle, SoundPayloads.Op.STOP, 0, 0);
            } else if (data instanceof SetVolumeSoundData v) {
                send(session, handle, SoundPayloads.Op.VOLUME, v.getVolume(), 0);
            } else if (data instanceof SetPitchSoundData p) {
                send(session, handle, SoundPayloads.Op.PITCH, p.getPitch(), 0);
            } else if (data instanceof FadeSoundData f) {
                // Some protocol readers swap duration and target volume.
                boolean swapped = UpdateSoundDataSerializer.stockReaderSwapsFade(session.protocol());
                // The payload always takes the target volume as its value and the duration as its
                // seconds, so the fields are swapped back when the reader is known to swap them.
                send(session, handle, SoundPayloads.Op.FADE,
                        swapped ? f.getDuration() : f.getTargetVolume(), swapped ? f.getTargetVolume() : f.getDuration());
            } else if (data instanceof SeekToSoundData s) {
                send(session, handle, SoundPayloads.Op.SEEK, s.getSeconds(), 0);
            } else if (data instanceof PauseSoundData) {
                send(session, handle, SoundPayloads.Op.PAUSE, 0, 0);
            } else if (data instanceof ResumeSoundData) {
                send(session, handle, SoundPayloads.Op.RESUME, 0, 0);
            }
        }
    }

    private static List<org.cloudburstmc.protocol.bedrock.data.sound.SoundData> updates(
            ClientboundUpdateSoundDataPacket packet) {
        // The fixed order puts stop last, so volume, pitch, fade, seek, pause and resume changes
        // in the same packet are sent before it.
        List<org.cloudburstmc.protocol.bedrock.data.sound.SoundData> out = new ArrayList<>(2);
        add(out, packet.getEvent());
        add(out, packet.getVolume());
        add(out, packet.getPitch());
        add(out, packet.getFade());
        add(out, packet.getSeekTo());
        add(out, packet.getPause());
        add(out, packet.getResume());
        add(out, packet.getStop());
        return out;
    }

    private static void add(List<org.cloudburstmc.protocol.bedrock.data.sound.SoundData> out,
                            org.cloudburstmc.protocol.bedrock.data.sound.SoundData data) {
        // Null members are skipped, and a member equal to one already added is applied only once.
        if (data != null && !out.contains(data)) out.add(data);
    }

    private static void send(TalrorixSession session, long handle, SoundPayloads.Op op, float value, float seconds) {
        SoundPackets.payload(session, new SoundPayloads.Update(handle, op, value, seconds));
    }

    /** PlayAudioContent: wrapped PlaySound; music goes to CustomMusic, everything else plays as a normal sound. */
    static void onPlayAudioContent(TalrorixSession session, ClientboundPlayAudioContentPacket packet) {
        DebugStats.inc("sound.audioContent");
        PlaySoundPacket inner = packet.getPlaySound();
        if (inner == null || inner.getSound() == null || inner.getSound().isEmpty()) return;
        // Music goes to CustomMusic at the packet volume, or at 1.0 when that volume is zero or
        // negative.
        if (packet.getPlaybackType() == ClientboundPlayAudioContentPacket.AudioContentPlaybackType.MUSIC) {
            DebugStats.inc("sound.audioContent.music");
            CustomMusic.play(session, inner.getSound(), inner.getVolume() > 0 ? inner.getVolume() : 1.0F,
                    0.0F, false, false);
        } else {
            // Other playback types take the full onPlaySound path, including the jukebox and echo
            // checks.
            onPlaySound(session, inner);
        }
    }

    static void onOnlineMusicResponse(TalrorixSession session, ClientboundOnlineMusicPlaybackResponsePacket packet) {
        // Java cannot play online music, so this state is only logged once.
        session.state(SoundState.class).logOnce("onlineMusic", "Online music playback state {} (Java plays only local sounds)",
                packet.getState());
    }

    static void onMusicFailure(TalrorixSession session, ClientboundMusicPlaybackFailurePacket packet) {
        // Only the failure count is logged, once.
        session.state(SoundState.class).logOnce("musicFailure", "Server reported {} music playback failures", packet.getFailures().size());
    }
}
