/*
 * Builds Java clientbound sound, level-event, particle and custom-payload packets and sends each
 * through the session. Every sound packet takes a fresh seed from the random in the session's
 * SoundState. The JavaSound overloads unwrap the holder and source that SoundData resolved when it
 * loaded. Entity-bound sounds are written field by field into a registry-aware buffer and decoded
 * back into a ClientboundSoundEntityPacket.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Java sound and particle packet construction.
 */
public final class SoundPackets {
    static final float GLOBAL_VOLUME = 10000f;

    private SoundPackets() {
    }

    static long seed(TalrorixSession session) {
        // Each call draws one long from the session's random, so successive sounds in a session
        // get different seeds.
        return session.state(SoundState.class).random.nextLong();
    }

    public static void positional(TalrorixSession session, JavaSound sound,
            double x, double y, double z, float volume, float pitch) {
        // The source comes from the JavaSound, which SoundData set from the sound's category,
        // defaulting to MASTER.
        positional(session, sound.holder(), sound.source(), x, y, z, volume, pitch);
    }

    public static void positional(TalrorixSession session, Holder<SoundEvent> sound, SoundSource source,
            double x, double y, double z, float volume, float pitch) {
        session.sendJava(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed(session)));
    }

    /** A sound that follows an entity. {@code javaEntityId} may be {@code 1} for the listener. */
    public static void onEntity(TalrorixSession session, JavaSound sound, int javaEntityId,
            float volume, float pitch) {
        session.sendJava(soundEntity(session, sound.holder(), sound.source(), javaEntityId, volume, pitch, seed(session)));
    }

    /** A sound that follows the listener (entity id {@code 1}). */
    public static void atListener(TalrorixSession session, JavaSound sound, float volume, float pitch) {
        onEntity(session, sound, EntityTracker.LOCAL_PLAYER_JAVA_ID, volume, pitch);
    }

    /** Builds the entity sound packet by decoding its wire form, so only the entity id is needed. */
    static ClientboundSoundEntityPacket soundEntity(TalrorixSession session, Holder<SoundEvent> sound,
            SoundSource source, int entityId, float volume, float pitch, long seed) {
        // The buffer starts at 32 bytes and grows as needed; the registry access lets the
        // SoundEvent codec write the holder.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(32), session.registryAccess());
        try {
            // Fields go in the order the packet's stream codec reads them: sound, source enum,
            // varint entity id, volume, pitch, seed. Any other order would make the decode read
            // the wrong values.
            SoundEvent.STREAM_CODEC.encode(buf, sound);
            buf.writeEnum(source);
            buf.writeVarInt(entityId);
            buf.writeFloat(volume);
            buf.writeFloat(pitch);
            buf.writeLong(seed);
            return ClientboundSoundEntityPacket.STREAM_CODEC.decode(buf);
        } finally {
            // The finally block releases the buffer even when encoding or decoding throws.
            buf.release();
        }
    }

    public static void levelEvent(TalrorixSession session, int type, BlockPos pos, int data) {
        // The false flag marks the event as non-global, so it plays at pos.
        session.sendJava(new ClientboundLevelEventPacket(type, pos, data, false));
    }

    public static void particles(TalrorixSession session, ParticleSpec spec, ParticleOptions options,
            double x, double y, double z) {
        particles(session, spec, options, x, y, z, false);
    }

    public static void particles(TalrorixSession session, ParticleSpec spec, ParticleOptions options,
            double x, double y, double z, boolean alwaysShow) {
        // Null options send nothing, so callers can pass a lookup result without checking it
        // first.
        if (options == null) {
            return;
        }
        // The shorter overload passes alwaysShow as false; ParticleSpec builds the actual packet.
        session.sendJava(spec.packet(options, x, y, z, alwaysShow));
    }

    /** A count-based particle burst. */
    public static void particle(TalrorixSession session, ParticleOptions options,
            double x, double y, double z, float dx, float dy, float dz, float speed, int count) {
        // Both flags are false, so neither the override-limiter nor the always-show behaviour
        // applies. The deltas set the spread and count sets the number of particles.
        session.sendJava(new ClientboundLevelParticlesPacket(options, false, false,
                x, y, z, dx, dy, dz, speed, count));
    }

    public static void payload(TalrorixSession session, TalrorixPayload payload) {
        // Wraps any TalrorixPayload, such as the Reset that SoundModule sends, in a custom payload
        // packet.
        session.sendJava(new ClientboundCustomPayloadPacket(payload));
    }
}
