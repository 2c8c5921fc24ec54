/*
 * Translates Bedrock generic level events, whose details arrive as an NBT tag, into Java
 * particles, an explode packet, action-bar overlay lines and custom music calls. onGeneric drops
 * packets whose tag or type has the wrong form, counts and logs unhandled events once, then
 * dispatches each event in HANDLED to a helper or an inline call. Each helper reads its fields
 * through floatOf and intOf, so a missing or non-numeric entry becomes a default instead of an
 * error. The per-session SoundState supplies the random source for particle jitter and the
 * log-once guard.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.data.LevelEvent;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventGenericPacket;

/**
 * LevelEventGeneric: translated to the nearest Java effects.
 */
public final class LevelEventGenerics {

    /** Block particles sent with a translated explosion. */
    static final net.minecraft.util.random.WeightedList<
            net.minecraft.core.particles.ExplosionParticleInfo>
            EXPLOSION_BLOCK_PARTICLES = net.minecraft.util.random.WeightedList.<
            net.minecraft.core.particles.ExplosionParticleInfo>builder()
            .add(new net.minecraft.core.particles.ExplosionParticleInfo(
                    net.minecraft.core.particles.ParticleTypes.POOF, 0.5f, 1.0f))
            .add(new net.minecraft.core.particles.ExplosionParticleInfo(
                    net.minecraft.core.particles.ParticleTypes.SMOKE, 1.0f, 1.0f))
            .build();
    /**
     * Upper bound on the block count passed to the explode packet; a tag size of 900 becomes 512,
     * and a negative size becomes 0.
     */
    static final int MAX_EXPLOSION_BLOCKS = 512;
    /**
     * Passed as the second TrailParticleOption argument for trails that run from the creaking to
     * the heart; the next constant serves the reverse trails.
     */
    static final int CREAKING_TRAIL_TO_HEART = 6250335;
    static final int CREAKING_TRAIL_TO_CREAKING = 16545810;

    /**
     * The order matters because track returns the first non-empty match, so a tag holding both
     * trackName and name yields trackName.
     */
    static final List<String> TRACK_KEYS =
            List.of("trackName", "TrackName", "track", "name");

    /** Every event this file translates; anything else logs once. */
    static final Set<LevelEvent> HANDLED = Set.of(
            LevelEvent.PARTICLE_TELEPORT_TRAIL,
            LevelEvent.PARTICLE_BLOCK_EXPLOSION,
            LevelEvent.PARTICLE_VIBRATION_SIGNAL,
            LevelEvent.PARTICLE_SCULK_SHRIEK,
            LevelEvent.SCULK_CATALYST_BLOOM,
            LevelEvent.SCULK_CHARGE,
            LevelEvent.SCULK_CHARGE_POP,
            LevelEvent.SONIC_EXPLOSION,
            LevelEvent.DUST_PLUME,
            LevelEvent.SLEEPING_PLAYERS,
            LevelEvent.PARTICLE_CREAKING_HEART_TRIAL,
            LevelEvent.QUEUE_CUSTOM_MUSIC,
            LevelEvent.PLAY_CUSTOM_MUSIC,
            LevelEvent.STOP_CUSTOM_MUSIC,
            LevelEvent.SET_MUSIC_VOLUME);

    private LevelEventGenerics() {
        // Utility class; no instances.
    }

    static void onGeneric(TalrorixSession session, LevelEventGenericPacket packet) {
        org.cloudburstmc.protocol.bedrock.data.LevelEventType type = packet.getType();
        // Both checks must pass; a non-compound tag or a type outside LevelEvent is dropped
        // without being counted or logged.
        if (!(packet.getTag() instanceof NbtMap tag)
                || !(type instanceof LevelEvent event)) {
            return;
        }
        SoundState state = session.state(SoundState.class);
        // An unhandled event is counted on every packet, but logOnce keys on "generic:" plus the
        // event, so each event kind is logged once.
        if (!HANDLED.contains(event)) {
            DebugStats.inc("sound.levelEventGeneric.unhandled");
            state.logOnce("generic:" + event,
                    "LevelEventGeneric {} is not translated ({})", event, tag.keySet());
            return;
        }
        DebugStats.inc("sound.levelEventGeneric");
        switch (event) {
            case PARTICLE_TELEPORT_TRAIL -> teleportTrail(session, state, tag);
            case PARTICLE_BLOCK_EXPLOSION -> blockExplosion(session, tag);
            case PARTICLE_VIBRATION_SIGNAL -> vibration(session, tag);
            // Read through intOf, so fractional origins truncate toward zero: 3.9 becomes 3.
            case PARTICLE_SCULK_SHRIEK -> LevelEvents.shriek(session,
                    new BlockPos(intOf(tag, "originX"), intOf(tag, "originY"), intOf(tag, "originZ")));
            // Unlike the shriek, the bloom reads floats, so fractional origins survive; bloom then
            // shifts them to the block centre.
            case SCULK_CATALYST_BLOOM -> bloom(session,
                    floatOf(tag, "originX"), floatOf(tag, "originY"), floatOf(tag, "originZ"));
            case SCULK_CHARGE -> charge(session,
                    new BlockPos(intOf(tag, "x"), intOf(tag, "y"), intOf(tag, "z")),
                    intOf(tag, "charge"), intOf(tag, "facing"));
            case SCULK_CHARGE_POP -> chargePop(session,
                    new BlockPos(intOf(tag, "x"), intOf(tag, "y"), intOf(tag, "z")));
            case SONIC_EXPLOSION -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.SONIC_BOOM,
                    floatOf(tag, "x"), floatOf(tag, "y"), floatOf(tag, "z"), 0, 0, 0, 0, 0);
            // Same as the sonic boom above except for the final argument, 7 here against 0 there.
            case DUST_PLUME -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.DUST_PLUME,
                    floatOf(tag, "x"), floatOf(tag, "y"), floatOf(tag, "z"), 0, 0, 0, 0, 7);
            case SLEEPING_PLAYERS -> sleepingPlayers(session, tag);
            case PARTICLE_CREAKING_HEART_TRIAL -> creakingTrail(session, state, tag);
            // Queue and play share one call and differ only in the final flag; a missing volume
            // plays at 1, a missing fadeSeconds is 0, and any non-zero repeatMode turns repeating
            // on.
            case QUEUE_CUSTOM_MUSIC, PLAY_CUSTOM_MUSIC -> {
                noteMusic(event, tag);
                CustomMusic.play(session, track(tag),
                        floatOf(tag, "volume", 1f), floatOf(tag, "fadeSeconds"),
                        intOf(tag, "repeatMode") != 0,
                        event == LevelEvent.QUEUE_CUSTOM_MUSIC);
            }
            case STOP_CUSTOM_MUSIC -> {
                noteMusic(event, tag);
                CustomMusic.stop(session, floatOf(tag, "fadeSeconds"));
            }
            case SET_MUSIC_VOLUME -> {
                noteMusic(event, tag);
                CustomMusic.volume(session, floatOf(tag, "volume", 1f));
            }
            default -> {
                // Handled above; the set guard makes this dead.
            }
        }
    }

    /** Records the last music event and its tag for debugging. */
    private static void noteMusic(LevelEvent event, NbtMap tag) {
        dev.talrorix.debug.DebugStats.note("sound.music.lastGeneric",
                event + " " + tag);
    }

    /**
     * Returns null when no key holds a non-empty string, and CustomMusic.play receives that null.
     */
    private static String track(NbtMap tag) {
        for (String key : TRACK_KEYS) {
            String value = tag.getString(key, null);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    static float floatOf(NbtMap tag, String key) {
        return floatOf(tag, key, 0f);
    }

    /**
     * Only Number values count; a volume stored as the string "0.5" is ignored and yields the
     * fallback, 1.
     */
    static float floatOf(NbtMap tag, String key, float fallback) {
        Object value = tag.get(key);
        return value instanceof Number n ? n.floatValue() : fallback;
    }

    static int intOf(NbtMap tag, String key) {
        Object value = tag.get(key);
        // intValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; a missing or
        // non-numeric entry gives 0.
        return value instanceof Number n ? n.intValue() : 0;
    }

    /** Bedrock's teleport trail is a particle line; Java gets PORTAL
     *  particles spread along it. */
    static void teleportTrail(TalrorixSession session, SoundState state, NbtMap tag) {
        float sx = floatOf(tag, "Startx");
        float sy = floatOf(tag, "Starty");
        float sz = floatOf(tag, "Startz");
        float ex = floatOf(tag, "Endx");
        float ey = floatOf(tag, "Endy");
        float ez = floatOf(tag, "Endz");
        float dirScale = floatOf(tag, "DirScale");
        float vx = floatOf(tag, "Variationx");
        float vy = floatOf(tag, "Variationy");
        // Capped at 256 particles; a zero or negative Count skips the loop entirely.
        int count = Math.min(intOf(tag, "Count"), 256);
        for (int n = 0; n < count; n++) {
            // Spreads particles evenly from start to end inclusive: Count 5 gives t of 0, 0.25,
            // 0.5, 0.75 and 1. The count == 1 branch avoids dividing by zero and puts the single
            // particle at the start.
            float t = count == 1 ? 0f : (float) n / (count - 1);
            // Each jitter term lies in (-vx, vx); z reuses the x variation, and y uses vy and is
            // then lowered by one block.
            double x = sx + (ex - sx) * t + (state.random.nextFloat() - 0.5f) * vx * 2f;
            double y = sy + (ey - sy) * t + (state.random.nextFloat() - 0.5f) * vy * 2f - 1;
            double z = sz + (ez - sz) * t + (state.random.nextFloat() - 0.5f) * vx * 2f;
            // Velocity components each lie in (-dirScale/2, dirScale/2), so a DirScale of 0 gives
            // motionless particles.
            float dx = (state.random.nextFloat() - 0.5f) * dirScale;
            float dy = (state.random.nextFloat() - 0.5f) * dirScale;
            float dz = (state.random.nextFloat() - 0.5f) * dirScale;
            SoundPackets.particle(session, net.minecraft.core.particles.ParticleTypes.PORTAL,
                    x, y, z, dx, dy, dz, 1f, 0);
        }
    }

    /** Sent to Java as a ClientboundExplodePacket with the tag's radius and
     *  block count. */
    static void blockExplosion(TalrorixSession session, NbtMap tag) {
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(
                floatOf(tag, "originX"), floatOf(tag, "originY"), floatOf(tag, "originZ"));
        // A tag without radius falls back to 4.
        float radius = floatOf(tag, "radius", 4f);
        // The size is clamped to 0..512 before it becomes the explode packet's block count.
        int blocks = Math.clamp(intOf(tag, "size"), 0, MAX_EXPLOSION_BLOCKS);
        session.sendJava(new net.minecraft.network.protocol.game
                .ClientboundExplodePacket(center, radius, blocks, java.util.Optional.empty(),
                net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE,
                EXPLOSION_BLOCK_PARTICLES, false));
    }

    /** One-shot vibration particle. Actor targets carry an entity unique
     *  id and resolve through the entity tracker; other target types are
     *  dropped. */
    static void vibration(TalrorixSession session, NbtMap tag) {
        NbtMap origin = tag.getCompound("origin", null);
        NbtMap target = tag.getCompound("target", null);
        if (origin == null || target == null) {
            return;
        }
        net.minecraft.world.level.gameevent.PositionSource dest;
        // A missing type reads as the empty string and lands in the default branch.
        switch (target.getString("type", "")) {
            case "vec3":
                // The point is floored to the block containing it, so x = -0.5 targets block -1.
                dest = new net.minecraft.world.level.gameevent.BlockPositionSource(
                        net.minecraft.core.BlockPos.containing(
                                floatOf(target, "x"), floatOf(target, "y"), floatOf(target, "z")));
                break;
            case "actor":
                // Map the entity's unique id to its Java id so the particle
                // tracks the entity.
                int javaId = session.state(EntityTracker.class)
                        .javaIdByUniqueId(target.getLong("uniqueID", -1L));
                // The tracker reports -1 for an id it cannot map, and a missing uniqueID is read
                // as -1L; in both cases the particle is skipped.
                dest = (javaId == -1) ? null : entitySource(javaId);
                break;
            default:
                // Other destinations carry no usable handle.
                dest = null;
                break;
        }
        if (dest == null) {
            return;
        }
        // Converts timeToLive seconds to ticks at 20 per second, rounding and then keeping at
        // least 1: 0.3 s gives 6, 0.01 s rounds to 0 and becomes 1, and a missing value gives 20.
        int ticks = Math.max(1, Math.round(floatOf(tag, "timeToLive", 1f) * 20f));
        SoundPackets.particle(session,
                new net.minecraft.core.particles.VibrationParticleOption(dest, ticks),
                floatOf(origin, "x"), floatOf(origin, "y"), floatOf(origin, "z"), 0, 0, 0, 0, 0);
    }

    /** Builds an EntityPositionSource by decoding the entity id and a zero
     *  y offset through its stream codec. */
    static net.minecraft.world.level.gameevent.PositionSource entitySource(int javaId) {
        // The bytes are written in the codec's read order, a varint id followed by a float offset;
        // Unpooled buffers grow past the initial 8 bytes if needed.
        var buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer(8));
        try {
            buf.writeVarInt(javaId);
            buf.writeFloat(0f);
            return net.minecraft.world.level.gameevent.EntityPositionSource.STREAM_CODEC
                    .decode(buf);
        } finally {
            // Releasing in finally frees the buffer even when decode throws.
            buf.release();
        }
    }

    static void bloom(TalrorixSession session, float x, float y, float z) {
        SoundPackets.particle(session,
                net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                x + 0.5, y + 1.15, z + 0.5, 0, 0, 0, 0, 0);
    }

    static void charge(TalrorixSession session, BlockPos pos, int charge, int facing) {
        // A zero or negative charge is shown as a pop burst instead of charge particles.
        if (charge <= 0) {
            chargePop(session, pos);
            return;
        }
        // The strength is capped at 10 and used as the particle count on every face.
        int count = Math.min(charge, 10);
        // Facing 0 means all six faces; otherwise the value is cast to a byte, so only its low 8
        // bits reach MultifaceBlock.unpack as a face mask.
        java.util.Set<net.minecraft.core.Direction> faces =
                facing == 0
                        ? java.util.Set.of(net.minecraft.core.Direction.values())
                        : net.minecraft.world.level.block.MultifaceBlock.unpack((byte) facing);
        for (net.minecraft.core.Direction face : faces) {
            // For all six faces, particles sit 0.65 out on the vertical faces and 0.57 on the side
            // faces; for masked faces they sit 0.35 out on every face.
            double outDist = facing == 0
                    ? face.getAxis() == net.minecraft.core.Direction.Axis.Y ? 0.65 : 0.57
                    : 0.35;
            // The roll flips by pi on DOWN when all faces are drawn, but on UP when a mask is
            // given.
            float roll = face == (facing == 0
                    ? net.minecraft.core.Direction.DOWN
                    : net.minecraft.core.Direction.UP) ? (float) Math.PI : 0f;
            double x = pos.getX() + 0.5 + face.getStepX() * outDist;
            double y = pos.getY() + 0.5 + face.getStepY() * outDist;
            double z = pos.getZ() + 0.5 + face.getStepZ() * outDist;
            // The spread is zero along the face's own axis and 0.25 along the other two, so the
            // particles stay in the plane of the face.
            float sx = face.getAxis() == net.minecraft.core.Direction.Axis.X ? 0 : 0.25f;
            float sy = face.getAxis() == net.minecraft.core.Direction.Axis.Y ? 0 : 0.25f;
            float sz = face.getAxis() == net.minecraft.core.Direction.Axis.Z ? 0 : 0.25f;
            SoundPackets.particle(session,
                    new net.minecraft.core.particles.SculkChargeParticleOptions(roll),
                    x, y, z, sx, sy, sz, 0.005f, count);
        }
    }

    static void chargePop(TalrorixSession session, BlockPos pos) {
        SoundPackets.particle(session,
                net.minecraft.core.particles.ParticleTypes.SCULK_CHARGE_POP,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0, 0, 0.04f, 20);
    }

    /** Overlay line for the sleep status from the tag's player counts. */
    static void sleepingPlayers(TalrorixSession session, NbtMap tag) {
        // A missing ableToSleep reads as 0, so it shows the not-possible line.
        if (intOf(tag, "ableToSleep") == 0) {
            LevelEvents.overlay(session, "multiplayer.playersSleepingNotPossible", List.of());
            return;
        }
        // The total is at least 1: with a missing overworld count, one sleeper already equals the
        // total and shows the skipping line, and zero sleepers shows "0" of "1".
        int total = Math.max(1, intOf(tag, "overworldPlayerCount"));
        int sleeping = intOf(tag, "sleepingPlayerCount");
        // With 2 sleeping of 3, the progress line gets the arguments "2" and "3"; once sleeping
        // reaches or passes the total, the skipping line is shown.
        if (sleeping < total) {
            LevelEvents.overlay(session, "multiplayer.playersSleeping",
                    List.of(Integer.toString(sleeping), Integer.toString(total)));
        } else {
            LevelEvents.overlay(session, "multiplayer.playersSkippingNight", List.of());
        }
    }

    /** Nearest Java equivalent: two particle bursts between the points. */
    static void creakingTrail(TalrorixSession session, SoundState state, NbtMap tag) {
        float cx = floatOf(tag, "CreakingX");
        float cy = floatOf(tag, "CreakingY");
        float cz = floatOf(tag, "CreakingZ");
        float hx = floatOf(tag, "HeartX");
        float hy = floatOf(tag, "HeartY");
        float hz = floatOf(tag, "HeartZ");
        // Each direction is capped at 64 particles, and negative amounts skip their loop.
        int toHeart = Math.min(intOf(tag, "HeartAmount"), 64);
        int toCreaking = Math.min(intOf(tag, "CreakingAmount"), 64);
        for (int n = 0; n < toHeart; n++) {
            // Targets near the heart land within one block in the positive direction of each axis,
            // and the trail lasts nextInt(40) + 10, so 10 to 49.
            Vec3 target = new Vec3(hx + state.random.nextFloat(),
                    hy + state.random.nextFloat(), hz + state.random.nextFloat());
            SoundPackets.particle(session,
                    new net.minecraft.core.particles.TrailParticleOption(
                            target, CREAKING_TRAIL_TO_HEART,
                            state.random.nextInt(40) + 10),
                    cx, cy, cz, 0.5f, 1.0f, 0.5f, 0, 1);
        }
        for (int n = 0; n < toCreaking; n++) {
            // Return trails target a wider two-block spread above the creaking's coordinates and
            // start from the heart with a tighter spread.
            Vec3 target = new Vec3(cx + state.random.nextFloat() * 2,
                    cy + state.random.nextFloat() * 2, cz + state.random.nextFloat() * 2);
            SoundPackets.particle(session,
                    new net.minecraft.core.particles.TrailParticleOption(
                            target, CREAKING_TRAIL_TO_CREAKING, state.random.nextInt(40) + 10),
                    hx, hy, hz, 0.5f, 0.5f, 0.5f, 0, 1);
        }
    }
}
