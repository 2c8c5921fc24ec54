package dev.talrorix.translate.sound;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Custom payloads carrying sound and particle state to the client.
 */
public final class SoundPayloads {
    /** {@link Play#attachEntity()} value for a sound not attached to an entity. */
    public static final int NO_ENTITY = -1;
    /** Handle value meaning no handle. */
    public static final long NO_HANDLE = Long.MIN_VALUE;

    private SoundPayloads() {
    }

    /** A sound to play, identified by a handle for later updates. */
    public record Play(long handle, Identifier sound, SoundSource source, double x, double y, double z,
            int attachEntity, float volume, float pitch, int loops, int delayTicks, float startSeconds, long seed)
            implements TalrorixPayload {
        /**
         * attachEntity is NO_ENTITY (-1) for a sound placed at x, y, z. A handle of NO_HANDLE
         * cannot be targeted by a later Update.
         */
        public static final CustomPacketPayload.Type<Play> TYPE = TalrorixPayload.type("sound/play");

        @Override
        public CustomPacketPayload.Type<Play> type() {
            return TYPE;
        }
    }

    /** One change made to a {@link Play}. */
    public enum Op {
        STOP, VOLUME, PITCH, FADE, SEEK, PAUSE, RESUME
    }

    /**
     * Addresses an earlier Play through its handle. Which of value and seconds matter depends on
     * op.
     */
    public record Update(long handle, Op op, float value, float seconds) implements TalrorixPayload {
        public static final CustomPacketPayload.Type<Update> TYPE = TalrorixPayload.type("sound/update");

        @Override
        public CustomPacketPayload.Type<Update> type() {
            return TYPE;
        }
    }

    public enum MusicOp {
        PLAY, QUEUE, STOP, VOLUME
    }

    /**
     * sound, volume and fadeSeconds apply according to op.
     */
    public record Music(MusicOp op, Identifier sound, float volume, float fadeSeconds, boolean loop)
            implements TalrorixPayload {
        public static final CustomPacketPayload.Type<Music> TYPE = TalrorixPayload.type("sound/music");

        @Override
        public CustomPacketPayload.Type<Music> type() {
            return TYPE;
        }
    }

    /** A particle burst tied to an entity. */
    public record EntityParticles(int entityId, ParticleOptions particle, float x, float y, float z,
            float dx, float dy, float dz, float speed, int count) implements TalrorixPayload {
        /**
         * Position, spread, speed and count are carried as they would be for a plain particle
         * burst, plus the entity id.
         */
        public static final CustomPacketPayload.Type<EntityParticles> TYPE =
                TalrorixPayload.type("sound/entity_particles");

        @Override
        public CustomPacketPayload.Type<EntityParticles> type() {
            return TYPE;
        }
    }

    /** Clears the client's sound state. */
    public record Reset() implements TalrorixPayload {
        /**
         * Has no fields and is sent by SoundModule at session start.
         */
        public static final CustomPacketPayload.Type<Reset> TYPE = TalrorixPayload.type("sound/reset");

        @Override
        public CustomPacketPayload.Type<Reset> type() {
            return TYPE;
        }
    }
}
