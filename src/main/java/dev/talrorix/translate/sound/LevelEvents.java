/*
 * Turns Bedrock level-event packets into what a Java client can show: Java level events, particle
 * packets, positioned sounds, a game-event packet or an action-bar message. onLevelEvent is the
 * entry point: it sends legacy particle ids to Particles.legacy and every LevelEvent to handle,
 * whose switch either emits output directly or goes through the helpers below. Most branches first
 * consult Dedupe or the per-session SoundState, so that effects this Java client already
 * predicted, or that arrived moments ago, are dropped instead of shown twice. Some branches also
 * register expected echoes in SoundState before sending, so that a later matching sound can be
 * recognised. Only translated events bump the sound.levelEvent counter.
 */
package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.LevelEvent;
import org.cloudburstmc.protocol.bedrock.data.LevelEventType;
import org.cloudburstmc.protocol.bedrock.data.ParticleType;
import org.cloudburstmc.protocol.bedrock.packet.LevelEventPacket;

/**
 * Holds only static helpers and constants; the only per-session data it touches is the SoundState
 * fetched from each session.
 */
public final class LevelEvents {

    /** {@code cauldron.flush}'s blue tint, packed as ARGB, for an {@code entity_effect} particle. */
    static final int CAULDRON_FLUSH_COLOR = 0x642F3AD1;

    /** Upper bound for the crit particle count taken from the event data. */
    static final int MAX_CRIT_PARTICLES = 64;

    /**
     * Fallback particle count for crop growth when the event data is 1 or less.
     */
    static final int BONE_MEAL_PARTICLES = 15;
    /**
     * Caps crop-growth counts taken from the data, so a huge value cannot flood the client with
     * particles.
     */
    static final int MAX_GROWTH_PARTICLES = 64;

    /** Particle count for Java's smash-attack dust event when the trigger carries none. */
    static final int SMASH_PARTICLES = 750;

    /** Radius within which a bone meal sound counts as the echo of a crop-growth event. */
    static final double BONE_MEAL_ECHO_RADIUS = 1.5;

    /** Reads the block mirror to tell whether a vault stands at a position. */
    static BiPredicate<TalrorixSession, BlockPos> vaultAt = LevelEvents::mirrorHasVault;

    /**
     * No instances; every member is static.
     */
    private LevelEvents() {
    }

    /**
     * Dispatches one Bedrock packet; a missing type or position drops the packet with no log and
     * no counter.
     */
    static void onLevelEvent(TalrorixSession session, LevelEventPacket packet) {
        LevelEventType type = packet.getType();
        Vector3f pos = packet.getPosition();
        if (type == null || pos == null) {
            return;
        }

        float px = pos.getX();
        float py = pos.getY();
        float pz = pos.getZ();
        int data = packet.getData();

        // Legacy particle ids share this packet type and are rendered with the raw data, bypassing
        // handle and its counter.
        if (type instanceof ParticleType particle) {
            Particles.legacy(session, particle, px, py, pz, data);
            return;
        }
        // A LevelEventType that is neither a ParticleType nor a LevelEvent is ignored.
        if (!(type instanceof LevelEvent event)) {
            return;
        }
        // A false result, whether deduplicated, unresolvable or untranslated, leaves the counter
        // untouched.
        if (!handle(session, event, px, py, pz, data)) {
            return;
        }
        DebugStats.inc("sound.levelEvent");
    }

    /** Returns whether the event was translated, so a trigger that forwards nothing does not read as a
     * handled sound event. */
    static boolean handle(TalrorixSession session, LevelEvent event, float x, float y, float z, int data) {
        SoundState state = session.state(SoundState.class);
        // Coordinates that Dedupe.finite rejects fall back to BlockPos.ZERO, so block-based Java
        // events for such packets land at the origin, while float-based sounds and particles still
        // receive the raw values.
        BlockPos pos = Dedupe.finite(x, y, z) ? BlockPos.containing(x, y, z) : BlockPos.ZERO;

        switch (event) {
            case SOUND_CLICK -> {
                // The click this Java client predicted, arriving late.
                if (Dedupe.predictedComparatorClick(session, x, y, z)) {
                    return deduped("predicted");
                }
                // data is the pitch factor ×1000; the event form (1000) carries no pitch.
                if (data > 0 && data <= 256000) {
                    sound(session, "random.click", x, y, z, 1.0f, data / 1000.0f);
                } else {
                    javaEvent(session, 1000, pos, 0);
                }
            }
            // Same pitch rule as SOUND_CLICK, but with no prediction check, so every failing click
            // is played.
            case SOUND_CLICK_FAIL -> {
                if (data > 0 && data <= 256000) {
                    sound(session, "random.click", x, y, z, 1.0f, data / 1000.0f);
                } else {
                    javaEvent(session, 1001, pos, 0);
                }
            }
            case SOUND_LAUNCH -> javaEvent(session, 1002, pos, 0);
            case SOUND_DOOR_OPEN -> {
                // A door opening this Java client predicted; other door openings have no prediction
                // to match and stay audible.
                if (Dedupe.predictedChange(session, x, y, z)) {
                    return deduped("predicted");
                }
                sound(session, "random.door_open", x, y, z, 1.0f, 1.0f);
            }
            case SOUND_FIZZ -> {
                if (data > 0 && data <= 256000) {
                    sound(session, "random.fizz", x, y, z, 1.0f, data / 1000.0f);
                } else {
                    // Unlike the other fallbacks, this one passes data 1 instead of 0.
                    javaEvent(session, 1009, pos, 1);
                }
            }
            case SOUND_FUSE -> sound(session, "random.fuse", x, y, z, 1.0f, 1.0f);
            // Keyed on a fixed string, so repeated recordings log once however many different item
            // values arrive; the branch still ends in return true.
            case SOUND_PLAY_RECORDING -> state.logOnce("event:1006",
                    "Legacy LevelEvent SoundPlayRecording (record item {}) is not played", data);
            case SOUND_GHAST_WARNING -> javaEvent(session, 1015, pos, 0);
            case SOUND_GHAST_FIREBALL -> javaEvent(session, 1016, pos, 0);
            case SOUND_BLAZE_FIREBALL -> javaEvent(session, 1018, pos, 0);
            case SOUND_ZOMBIE_DOOR_BUMP -> javaEvent(session, 1019, pos, 0);
            case SOUND_ZOMBIE_DOOR_CRASH -> javaEvent(session, 1021, pos, 0);
            case SOUND_ZOMBIE_INFECTED -> javaEvent(session, 1026, pos, 0);
            case SOUND_ZOMBIE_CONVERTED -> javaEvent(session, 1027, pos, 0);
            case SOUND_ENDERMAN_TELEPORT, SOUND_TELEPORT_ENDERPEARL ->
                    sound(session, "mob.endermen.portal", x, y, z, 1.0f, 1.0f);
            case SOUND_ANVIL_BROKEN -> javaEvent(session, 1029, pos, 0);
            case SOUND_ANVIL_USED -> javaEvent(session, 1030, pos, 0);
            case SOUND_ANVIL_LAND -> javaEvent(session, 1031, pos, 0);
            // The packed Bedrock offsets are converted by dragonEggDiff before forwarding.
            case PARTICLE_DRAGON_EGG -> javaEvent(session, 2015, pos, dragonEggDiff(data));
            case PARTICLE_DRIPSTONE_DRIP -> javaEvent(session, 1504, pos, 0);
            case SOUND_POINTED_DRIPSTONE_LAND -> javaEvent(session, 1045, pos, 0);
            case SOUND_INFINITY_ARROW_PICKUP -> sound(session, "random.pop", x, y, z, 1.0f,
                    data > 0 && data <= 256000 ? data / 1000.0f : 1.0f);
            case SOUND_ITEMFRAME_ITEM_ADD -> sound(session, "block.itemframe.add_item", x, y, z, 1.0f, 1.0f);
            case SOUND_ITEMFRAME_BREAK -> sound(session, "block.itemframe.break", x, y, z, 1.0f, 1.0f);
            case SOUND_ITEMFRAME_PLACE -> sound(session, "block.itemframe.place", x, y, z, 1.0f, 1.0f);
            case SOUND_ITEMFRAME_ITEM_REMOVE -> sound(session, "block.itemframe.remove_item", x, y, z, 1.0f, 1.0f);
            case SOUND_ITEMFRAME_ITEM_ROTATE -> sound(session, "block.itemframe.rotate_item", x, y, z, 1.0f, 1.0f);
            case SOUND_CAMERA -> sound(session, "camera.take_picture", x, y, z, 1.0f, 1.0f);
            case SOUND_EXPERIENCE_ORB_PICKUP -> sound(session, "random.orb", x, y, z, 1.0f, 1.0f);
            case SOUND_TOTEM_USED -> sound(session, "random.totem", x, y, z, 1.0f, 1.0f);
            case SOUND_ARMOR_STAND_BREAK -> sound(session, "mob.armor_stand.break", x, y, z, 1.0f, 1.0f);
            case SOUND_ARMOR_STAND_HIT -> sound(session, "mob.armor_stand.hit", x, y, z, 1.0f, 1.0f);
            case SOUND_ARMOR_STAND_LAND -> sound(session, "mob.armor_stand.land", x, y, z, 1.0f, 1.0f);
            case SOUND_ARMOR_STAND_PLACE -> sound(session, "mob.armor_stand.place", x, y, z, 1.0f, 1.0f);
            case SOUND_DYE_USED -> sound(session, "sign.dye.use", x, y, z, 1.0f, 1.0f);
            case SOUND_INK_SACE_USED -> sound(session, "sign.ink_sac.use", x, y, z, 1.0f, 1.0f);
            case SOUND_AMETHYST_RESONATE ->
                    sound(session, "resonate.amethyst_block", x, y, z, 1.0f,
                            data > 0 && data <= 256000 ? data / 1000.0f : 1.0f);

            // These branches only log and count, yet they still fall through to return true and so
            // bump sound.levelEvent.
            case QUEUE_CUSTOM_MUSIC, PLAY_CUSTOM_MUSIC, SET_MUSIC_VOLUME -> {
                // The plain form names no track, so there is nothing to queue, play or adjust.
                DebugStats.inc("sound.music.plainEvent");
                DebugStats.note("sound.music.lastPlainEvent", event + " data=" + data);
                state.logOnce("music:" + event,
                        "LevelEvent {} (data {}) without its track (only the generic form carries one); ignored",
                        event, data);
            }
            case STOP_CUSTOM_MUSIC -> {
                // A stop needs no track name, so the bare form works.
                DebugStats.note("sound.music.lastPlainEvent", event + " data=" + data);
                // Stops whatever CustomMusic is playing; the data value is only noted, never used.
                CustomMusic.stop(session, 0f);
            }

            // The face is sent as its Java 3D data value; see shootDirection for how the data is
            // mapped.
            case PARTICLE_SHOOT -> javaEvent(session, 2000, pos, shootDirection(data).get3DDataValue());
            case PARTICLE_SHOOT_WHITE_SMOKE ->
                    javaEvent(session, 2010, pos, shootDirection(data).get3DDataValue());
            case PARTICLE_DESTROY_BLOCK -> {
                // A break predicted by this client has already been shown; only that one is dropped.
                if (Dedupe.predictedBreak(session, x, y, z)) {
                    return deduped("break");
                }
                // data holds a Bedrock block runtime id; an unresolved id or air returns false, so
                // neither the event nor the counter is emitted.
                BlockState broken = Particles.javaBlock(session, data);
                if (broken == null || broken.isAir()) {
                    return false;
                }
                // Block.getId gives the Java block-state id that the break event expects as its
                // data.
                javaEvent(session, 2001, pos, Block.getId(broken));
            }
            // Same resolution as PARTICLE_DESTROY_BLOCK, but with no prediction check and with the
            // silent Java event 2014.
            case PARTICLE_DESTROY_BLOCK_NO_SOUND -> {
                BlockState broken = Particles.javaBlock(session, data);
                if (broken == null || broken.isAir()) {
                    return false;
                }
                javaEvent(session, 2014, pos, Block.getId(broken));
            }
            // Keeps only the low 24 bits: data 0xFF3366CC is forwarded as 0x3366CC, and the top
            // byte is discarded.
            case PARTICLE_POTION_SPLASH -> javaEvent(session, 2002, pos, data & 0xFFFFFF);
            case PARTICLE_EYE_OF_ENDER_DEATH -> javaEvent(session, 2003, pos, 0);
            case PARTICLE_MOB_BLOCK_SPAWN ->
                    javaEvent(session, 2004, pos, 0);
            case PARTICLE_CROP_GROWTH -> cropGrowth(session, state, pos, x, y, z, data);
            // Asks for the curse with its sound; a false result means one is still recent, and
            // this copy is counted as an echo.
            case PARTICLE_SOUND_GUARDIAN_GHOST -> {
                if (!guardianCurse(session, true)) {
                    return deduped("echo");
                }
            }
            case PARTICLE_DEATH_SMOKE -> {
                // Drops a copy of a death smoke that was already shown nearby.
                if (state.recently(SoundState.Kind.DEATH_SMOKE, -1L, x, y, z, 2.0)) {
                    return deduped("echo");
                }
                SoundPackets.particle(
                        session,
                        net.minecraft.core.particles.ParticleTypes.POOF,
                        x, y, z,
                        0.3f, 0.4f, 0.3f,
                        0.02f,
                        20
                );
            }
            // A bedrock-block marker centred in the block cell, built from pos rather than from
            // the raw float coordinates.
            case PARTICLE_DENY_BLOCK -> SoundPackets.particle(
                    session,
                    new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK_MARKER,
                            net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState()
                    ),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    0f, 0f, 0f, 0f, 0
            );
            case PARTICLE_GENERIC_SPAWN -> {
                // data indexes ParticleType.values(); an index outside that range returns false.
                ParticleType particle = particleType(data);
                if (particle == null) {
                    return false;
                }
                // The spawned particle gets data 0, not the outer event's data.
                Particles.legacy(session, particle, x, y, z, 0);
            }
            case PARTICLE_CROP_EATEN -> {
                // The crop is read from the block mirror instead of the data; with no block found,
                // false is returned.
                BlockState crop = Particles.blockAtOrBelow(session, x, y, z);
                if (crop == null) {
                    return false;
                }
                javaEvent(session, 2014, pos, Block.getId(crop));
            }

            case SCULK_CATALYST_BLOOM -> LevelEventGenerics.bloom(session, x, y, z);
            // data packs two fields: the bits above the low six and the low six bits, so data 200
            // splits into 3 and 8.
            case SCULK_CHARGE -> LevelEventGenerics.charge(session, pos, data >> 6, data & 0x3F);
            case SCULK_CHARGE_POP -> LevelEventGenerics.chargePop(session, pos);
            case SONIC_EXPLOSION -> SoundPackets.particle(session, ParticleTypes.SONIC_BOOM,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.0f, 0);
            case DUST_PLUME -> SoundPackets.particle(session, ParticleTypes.DUST_PLUME,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.0f, 7);

            case PARTICLE_TELEPORT -> SoundPackets.particle(
                    session,
                    net.minecraft.core.particles.ParticleTypes.PORTAL,
                    x, y, z,
                    0f, 0.5f, 0f,
                    1.0f,
                    50
            );
            case PARTICLE_CRACK_BLOCK -> crackBlock(session, x, y, z, data);
            case PARTICLE_BREAK_BLOCK_DOWN -> crackFace(session, pos, Direction.DOWN, x, y, z);
            case PARTICLE_BREAK_BLOCK_UP -> crackFace(session, pos, Direction.UP, x, y, z);
            case PARTICLE_BREAK_BLOCK_NORTH -> crackFace(session, pos, Direction.NORTH, x, y, z);
            case PARTICLE_BREAK_BLOCK_SOUTH -> crackFace(session, pos, Direction.SOUTH, x, y, z);
            case PARTICLE_BREAK_BLOCK_WEST -> crackFace(session, pos, Direction.WEST, x, y, z);
            case PARTICLE_BREAK_BLOCK_EAST -> crackFace(session, pos, Direction.EAST, x, y, z);
            case PARTICLE_BUBBLES -> SoundPackets.particle(session, ParticleTypes.BUBBLE,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.0f, 0);
            case PARTICLE_EVAPORATE, PARTICLE_DESTROY_EGG, PARTICLE_EVAPORATE_WATER ->
                    javaEvent(session, 2009, pos, 0);
            // Example: data 0 or negative still draws 1 crit, and data 100 is capped to 64.
            case PARTICLE_CRIT -> SoundPackets.particle(session, ParticleTypes.CRIT,
                    x, y, z, 0.25f, 0.25f, 0.25f, 0.2f, Math.clamp(data, 1, MAX_CRIT_PARTICLES));
            case PARTICLE_DESTROY_ARMOR_STAND -> SoundPackets.particle(session,
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_PLANKS.defaultBlockState()),
                    x, y, z, 0.125f, 0.5f, 0.125f, 0.05f, 10);
            case PARTICLE_BREAKING_EGG -> javaEvent(session, 3009, pos, 0);
            case PARTICLE_KNOCKBACK_ROAR -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.POOF,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.25f, 32);
            case PARTICLE_EXPLOSION -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.0f, 0);
            case PARTICLE_BLOCK_EXPLOSION -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.0f, 0);
            case CAULDRON_EXPLODE -> sound(session, "cauldron.explode", x, y, z, 1.0f, 1.0f);
            case CAULDRON_DYE_ARMOR -> sound(session, "cauldron.dyearmor", x, y, z, 1.0f, 1.0f);
            case CAULDRON_CLEAN_ARMOR -> sound(session, "cauldron.cleanarmor", x, y, z, 1.0f, 1.0f);
            case CAULDRON_FILL_POTION -> sound(session, "cauldron.fillpotion", x, y, z, 1.0f, 1.0f);
            case CAULDRON_TAKE_POTION -> sound(session, "cauldron.takepotion", x, y, z, 1.0f, 1.0f);
            case CAULDRON_FILL_WATER -> sound(session, "cauldron.fillwater", x, y, z, 1.0f, 1.0f);
            case CAULDRON_TAKE_WATER -> sound(session, "cauldron.takewater", x, y, z, 1.0f, 1.0f);
            case CAULDRON_ADD_DYE -> sound(session, "cauldron.adddye", x, y, z, 1.0f, 1.0f);
            case CAULDRON_CLEAN_BANNER -> sound(session, "cauldron.cleanbanner", x, y, z, 1.0f, 1.0f);
            case CAULDRON_FILL_LAVA -> sound(session, "bucket.empty_lava", x, y, z, 1.0f, 1.0f);
            case CAULDRON_TAKE_LAVA -> sound(session, "bucket.fill_lava", x, y, z, 1.0f, 1.0f);
            case CAULDRON_FILL_POWDER_SNOW -> sound(session, "bucket.empty_powder_snow", x, y, z, 1.0f, 1.0f);
            case CAULDRON_TAKE_POWDER_SNOW -> sound(session, "bucket.fill_powder_snow", x, y, z, 1.0f, 1.0f);
            case CAULDRON_FLUSH -> SoundPackets.particle(session,
                    ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, CAULDRON_FLUSH_COLOR),
                    x, y, z, 0.1f, 0.1f, 0.1f, 0.5f, 8);
            case AGENT_SPAWN_EFFECT -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.SMOKE,
                    x, y, z, 0.25f, 0.1f, 0.25f, 0.0f, 32);
            case PARTICLE_BREEZE_WIND_EXPLOSION -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.GUST_EMITTER_LARGE,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.0f, 0);
            case PARTICLE_WIND_EXPLOSION -> SoundPackets.particle(session,
                    net.minecraft.core.particles.ParticleTypes.GUST_EMITTER_SMALL,
                    x, y, z, 0.0f, 0.0f, 0.0f, 0.0f, 0);
            // Zero or negative data is raised to 1; larger values pass through unchanged.
            case PARTICLE_TRIAL_SPAWNER_DETECTION ->
                    javaEvent(session, 3013, pos, Math.max(1, data));
            case PARTICLE_TRIAL_SPAWNER_DETECTION_CHARGED ->
                    javaEvent(session, 3019, pos, Math.max(1, data));
            // Only data exactly 1 maps to 1; every other value becomes 0.
            case PARTICLE_TRIAL_SPAWNER_SPAWNING ->
                    javaEvent(session, 3011, pos, data == 1 ? 1 : 0);
            // Trial-spawner ejection and vault ejection share Java event 3017 with data 0.
            case PARTICLE_TRIAL_SPAWNER_EJECTING,
                 ANIMATION_VAULT_EJECT_ITEM ->
                    javaEvent(session, 3017, pos, 0);
            case PARTICLE_TRIAL_SPAWNER_BECOME_CHARGED ->
                    javaEvent(session, 3020, pos, 1);

            case ANIMATION_VAULT_ACTIVATE -> vaultActivate(session, pos, x, y, z, data);
            // Any nonzero data collapses to 1.
            case ANIMATION_VAULT_DEACTIVATE ->
                    javaEvent(session, 3016, pos, data == 0 ? 0 : 1);
            case ANIMATION_SPAWN_COBWEB -> javaEvent(session, 3018, pos, 0);
            // Logs once per event name; like the other log-only branches, it still returns true.
            case PARTICLE_CREAKING_HEART_TRIAL -> {
                state.logOnce("plain:" + event, "LevelEvent {} carries its data only in the generic form; ignored", event);
            }
            case PARTICLE_SMASH_ATTACK_GROUND_DUST ->
                    javaEvent(session, 2013, pos.below(), data > 0 ? Math.min(data, SMASH_PARTICLES) : SMASH_PARTICLES);

            case PARTICLE_TELEPORT_TRAIL, PARTICLE_VIBRATION_SIGNAL,
                 PARTICLE_POINT_CLOUD -> {
                // These carry their data only in the generic form; the plain one arrives empty.
                state.logOnce("plain:" + event, "LevelEvent {} carries its data only in the generic form; ignored", event);
            }
            case PARTICLE_FIZZ_EFFECT ->
                    javaEvent(session, 2010, pos, Direction.UP.get3DDataValue());
            case PARTICLE_WAX_ON, PARTICLE_WAX_OFF, PARTICLE_SCRAPE -> {
                // A Java client with the wax or axe in its hand already ran this interaction locally.
                if (Dedupe.predictedChange(session, x, y, z)) {
                    return deduped("predicted");
                }
                // PARTICLE_SCRAPE is the only remaining case here, so default selects its effect.
                int effect = switch (event) {
                    case PARTICLE_WAX_ON -> 3003;
                    case PARTICLE_WAX_OFF -> 3004;
                    default -> 3005;
                };
                javaEvent(session, effect, pos, 0);
            }
            case PARTICLE_ELECTRIC_SPARK ->
                    javaEvent(session, 3002, pos, -1);
            // Always sends 15 as the data, whatever arrived.
            case PARTICLE_TURTLE_EGG -> javaEvent(session, 2012, pos, 15);
            case PARTICLE_SCULK_SHRIEK -> shriek(session, pos);

            case GLOBAL_PAUSE, SIM_TIME_STEP, SIM_TIME_SCALE -> {
                // Simulation time control has no Java counterpart.
                state.logOnce("time:" + event, "LevelEvent {} (simulation time control, data {}) is not supported on Java", event, data);
            }
            // Shares Java event 1000 with the click fallback.
            case ACTIVATE_BLOCK -> javaEvent(session, 1000, pos, 0);
            // The message is translated with no parameters and shown over the hotbar through
            // overlay.
            case ALL_PLAYERS_SLEEPING -> overlay(session, "multiplayer.playersSkippingNight", List.of());
            case SLEEPING_PLAYERS, JUMP_PREVENTED, SET_DATA -> {
                state.logOnce("plain:" + event, "LevelEvent {} has no Java effect; ignored", event);
            }

            // These return false without touching the unhandled counter or the log that the
            // default branch uses.
            case START_RAINING, STOP_RAINING, START_THUNDERSTORM, STOP_THUNDERSTORM,
                 BLOCK_START_BREAK, BLOCK_STOP_BREAK, BLOCK_UPDATE_BREAK,
                 UNDEFINED -> {
                return false;
            }
            // Each untranslated event name logs once per session state, but the counter rises on
            // every packet.
            default -> {
                DebugStats.inc("sound.levelEvent.unhandled");
                state.logOnce("event:" + event, "LevelEvent {} is not translated", event);
                return false;
            }
        }
        // Every branch that does not return early counts as translated, including the branches
        // that only log.
        return true;
    }

    /** Sends the elder guardian curse once per window; returns false when one is still recent.
     * With {@code withSound} the curse sounds are expected as its echo. */
    static boolean guardianCurse(TalrorixSession session, boolean withSound) {
        SoundState state = session.state(SoundState.class);
        // Any recent curse, wherever it happened, suppresses this one; no position is checked.
        if (state.recentlyAny(SoundState.Kind.GUARDIAN_CURSE)) {
            return false;
        }
        // NaN coordinates together with ANYWHERE register the expectation without a position; the
        // sounds to expect are CURSE_SOUNDS only when withSound is set, otherwise an empty set.
        state.expect(
                SoundState.Kind.GUARDIAN_CURSE,
                withSound ? Dedupe.CURSE_SOUNDS : Set.of(),
                -1,
                Float.NaN, Float.NaN, Float.NaN,
                SoundState.ANYWHERE
        );
        // The expectation is registered before the packet goes out; the game-event value is 1.0
        // with sound and 0.0 without.
        session.sendJava(new ClientboundGameEventPacket(ClientboundGameEventPacket.GUARDIAN_ELDER_EFFECT, withSound ? 1.0f : 0.0f));
        return true;
    }

    /** {@link Dedupe#deduped} and a {@code return false} in one place. */
    private static boolean deduped(String reason) {
        // Always returns false, so a deduplicated event is never counted as translated.
        Dedupe.deduped(reason);
        return false;
    }

    /** Forwards Java's vault event when the mirror shows a vault there; otherwise draws flame
     * particles and plays the activate sound directly. */
    static void vaultActivate(TalrorixSession session, BlockPos pos, float x, float y, float z, int data) {
        // With a vault in the mirror, Java's own event is sent and any nonzero data becomes 1.
        if (vaultAt.test(session, pos)) {
            javaEvent(session, 3015, pos, data == 0 ? 0 : 1);
            return;
        }
        // Without a vault, data 0 draws small flames and any other value draws soul-fire flames,
        // centred in the block cell.
        SoundPackets.particle(
                session,
                data == 0
                        ? net.minecraft.core.particles.ParticleTypes.SMALL_FLAME
                        : net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                0.3f, 0.3f, 0.3f,
                0.02f,
                20
        );
        // The sound uses the raw float position, while the particles use the block centre.
        eventSound(session, "vault.activate", x, y, z);
    }

    /** If the bone meal sound just played here, only the particles are sent; otherwise the event
     * with its sound, and that sound is expected as an echo. */
    static void cropGrowth(TalrorixSession session, SoundState state, BlockPos pos, float x, float y, float z, int data) {
        // Example: data 0 or 1 gives 15 particles, data 30 gives 30, and data 100 is capped to 64.
        int count = data > 1 ? Math.min(data, MAX_GROWTH_PARTICLES) : BONE_MEAL_PARTICLES;
        // A composter shows the silent particle event.
        if ("minecraft:composter".equals(Dedupe.mirroredBlock.apply(session, pos))) {
            javaEvent(session, 2011, pos, count);
            return;
        }
        Identifier sound = SoundEvents.BONE_MEAL_USE.location();
        // A bone meal sound already played within 1.5 blocks is claimed here, and only the
        // particles are sent, without a second sound.
        if (state.claimPlayed(sound, -1, x, y, z, BONE_MEAL_ECHO_RADIUS)) {
            Dedupe.deduped("echo");
            javaEvent(session, 2011, pos, count);
            return;
        }
        // Registered before event 1505 is sent, so that a bone meal sound arriving later near this
        // spot can be matched as its echo.
        state.expect(SoundState.Kind.BONE_MEAL, Set.of(sound), -1, x, y, z, BONE_MEAL_ECHO_RADIUS);
        javaEvent(session, 1505, pos, count);
    }

    private static boolean mirrorHasVault(TalrorixSession session, BlockPos pos) {
        // isKnown is checked first, so a position the mirror has not loaded yields false without a
        // name lookup.
        return BlockTranslator.isKnown(session, pos)
                && "minecraft:vault".equals(BlockTranslator.bedrockName(session, BlockTranslator.bedrockAt(session, pos)));
    }

    /**
     * Single funnel for Java level events, so every branch of handle shares one send path.
     */
    static void javaEvent(TalrorixSession session, int type, BlockPos pos, int data) {
        SoundPackets.levelEvent(session, type, pos, data);
    }

    /**
     * Resolves a Bedrock sound name to a Java sound and plays it once, unless the same sound was
     * just played here.
     */
    static void sound(TalrorixSession session, String bedrockName, float x, float y, float z, float volume, float pitch) {
        JavaSound sound = LevelSounds.sound(session, bedrockName);
        SoundState state = session.state(SoundState.class);
        // An unmapped name plays nothing, and the caller still reports success.
        if (sound == null) {
            // logOnce: this runs per level event, and a sound without a Java name would say so
            // every time it happened.
            state.logOnce("sound:" + bedrockName, "Bedrock sound {} has no Java sound", bedrockName);
            return;
        }
        // Skip a sound this client already played here.
        if (Dedupe.echo(session, sound.id(), -1L, x, y, z)) {
            return;
        }
        // Recorded with entity id -1, the same wildcard that cropGrowth passes to claimPlayed.
        state.played(sound.id(), -1, x, y, z);
        LevelSounds.send(session, sound, x, y, z, volume, pitch, false);
    }

    /** Plays a Bedrock sound event, resolved with its own volume and pitch, at the given position. */
    static void eventSound(TalrorixSession session, String event, float x, float y, float z) {
        // Unlike sound, an unresolved event is skipped with no log and no echo bookkeeping.
        LevelSounds.Resolved resolved = LevelSounds.resolve(session, event, -1, "", false, -1);
        if (resolved != null) {
            LevelSounds.send(session, resolved.sound(), x, y, z, resolved.maxVolume(), resolved.maxPitch(), false);
        }
    }

    /** Maps Bedrock's shoot data, taken modulo 9, to a face. */
    static Direction shootDirection(int data) {
        // floorMod keeps negative data in 0..8: data -1 maps to 8 and so EAST, and data 13 maps to
        // 4 and so UP.
        return switch (Math.floorMod(data, 9)) {
            case 0, 3 -> Direction.WEST;
            case 1, 2 -> Direction.NORTH;
            case 4 -> Direction.UP;
            case 5, 8 -> Direction.EAST;
            case 6, 7 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }

    /** Unpacks Bedrock's per-axis offsets with their sign bits and repacks them for Java, offset by
     * 16, 8 and 16 and clamped to a byte each. */
    static int dragonEggDiff(int data) {
        // Example: data 0x01030205 gives x 3, y 2 and z 5; the 0x01000000 sign bit negates x to
        // -3, and the packed result is 13, 10 and 21 in the three low bytes.
        int x = (data >> 16) & 0xFF;
        int y = (data >> 8) & 0xFF;
        int z = data & 0xFF;
        if ((data & 0x01_00_00_00) != 0) {
            x = -x;
        }
        if ((data & 0x02_00_00_00) != 0) {
            y = -y;
        }
        if ((data & 0x04_00_00_00) != 0) {
            z = -z;
        }
        // Clamping keeps each field within a byte, so an offset of 255 on x saturates at 255
        // instead of spilling into the next field.
        int packedX = Math.clamp(x + 16, 0, 255);
        int packedY = Math.clamp(y + 8, 0, 255);
        int packedZ = Math.clamp(z + 16, 0, 255);
        return (packedX << 16) | (packedY << 8) | packedZ;
    }

    /** A plain block runtime id draws block particles; otherwise the top byte is read as a face and
     * the low bytes as the block, and the face crack is sent. */
    static void crackBlock(TalrorixSession session, float x, float y, float z, int data) {
        // The whole data is first tried as a block runtime id; if it resolves to air, nothing is
        // drawn and no face crack is tried.
        BlockState state = Particles.javaBlock(session, data);
        if (state != null) {
            if (!state.isAir()) {
                SoundPackets.particle(
                        session,
                        new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, state),
                        x, y, z, 0f, 0f, 0f, 0f, 0);
            }
            return;
        }
        // The unsigned shift yields a top byte from 0 to 255, and only 0 to 5 name a face.
        int faceByte = data >>> 24;
        if (faceByte >= 6) {
            return;
        }
        // The low 24 bits must resolve to a block, but that block is only checked for, never used
        // in the crack.
        if (Particles.javaBlock(session, data & 0xFF_FF_FF) == null) {
            return;
        }
        // The position is rebuilt from the floats, and the face comes from
        // Direction.from3DDataValue of the top byte.
        crackFace(session, BlockPos.containing(x, y, z), Direction.from3DDataValue(faceByte), x, y, z);
    }

    static void crackFace(TalrorixSession session, BlockPos pos, Direction face, float x, float y, float z) {
        // Cracks from this client's own mining are already drawn locally.
        if (Dedupe.locallyMined(session, x, y, z)) {
            Dedupe.deduped("mining");
            return;
        }
        // The face's enum ordinal is sent as the event data.
        javaEvent(session, 2019, pos, face.ordinal());
    }

    static void shriek(TalrorixSession session, BlockPos pos) {
        // Ten shriek particles at the block centre, with delays 0, 5, up to 45, so they appear
        // staggered.
        for (int i = 0; i < 10; i++) {
            SoundPackets.particle(
                    session,
                    new ShriekParticleOption(i * 5),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    0f, 0f, 0f, 0f, 0
            );
        }
    }

    /** Shows a translated message in the action bar overlay. */
    static void overlay(TalrorixSession session, String key, List<String> parameters) {
        Component text = BedrockText.translate(session, key, parameters);
        // The true flag shows the text in the action bar rather than in chat.
        session.sendJava(new ClientboundSystemChatPacket(text, true));
    }

    static ParticleType particleType(int id) {
        ParticleType[] values = ParticleType.values();
        // Negative ids or ids at or past the enum size return null rather than throwing.
        return id >= 0 && id < values.length ? values[id] : null;
    }
}
