package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluids;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * Plays hurt and death sounds for tracked entities from Bedrock entity events.
 */
final class EntitySounds {
    /** Radius within which a sound of the same id and entity counts as the same sound. */
    static final double ECHO_RADIUS = 2.5;

    /**
     * This is a replaceable static field, and every water test goes through it. By default it
     * reads the mirrored Bedrock blocks.
     */
    static BiPredicate<TalrorixSession, BlockPos> waterAt = EntitySounds::mirrorHasWater;

    private EntitySounds() {}

    static void onHurt(TalrorixSession session, TrackedEntity e) {
        // The local player's hurt sound is skipped, but its death still plays.
        if (e.local) {
            return;
        }
        play(session, e, "hurt");
    }

    static void onDeath(TalrorixSession session, TrackedEntity e) {
        play(session, e, "death");
    }

    private static void play(TalrorixSession session, TrackedEntity e, String event) {
        // Only living entities that have spawned, or are the local player, get hurt and death
        // sounds.
        if (!e.living || !(e.local || e.spawned)) {
            return;
        }
        if (e.flags.contains(EntityFlag.SILENT)) {
            return;
        }
        SoundState state = session.state(SoundState.class);
        boolean baby = e.flags.contains(EntityFlag.BABY);
        LevelSounds.Resolved resolved = LevelSounds.resolve(session, variant(session, e, event, baby),
                -1, e.identifier, baby, e.uniqueId);
        if (resolved == null) {
            state.logOnce("entity:" + event + "/" + e.identifier, "No {} sound for entity {}", event, e.identifier);
            return;
        }
        JavaSound sound = resolved.sound();
        // Skip when this sound was already played for the entity nearby; otherwise expect its echo.
        if (state.claimPlayed(sound.id(), e.uniqueId, e.x, e.y, e.z, ECHO_RADIUS)) {
            Dedupe.deduped("entityEvent");
            return;
        }
        // Expecting the same id lets a later matching sound within 2.5 blocks of this entity be
        // suppressed.
        state.expect(SoundState.Kind.ENTITY_SOUND, Set.of(sound.id()), e.uniqueId, e.x, e.y, e.z, ECHO_RADIUS);
        float volume = LevelSounds.pick(state, resolved.minVolume(), resolved.maxVolume());
        float pitch = LevelSounds.pick(state, resolved.minPitch(), resolved.maxPitch());
        // The local player is addressed as id 1 rather than by its javaId.
        SoundPackets.onEntity(session, sound, e.local ? EntityTracker.LOCAL_PLAYER_JAVA_ID : e.javaId, volume, pitch);
        DebugStats.inc("sound.entity." + event);
    }

    /** The config event to consult, promoted to a baby or in-water variant when one exists for this mob. */
    static String variant(TalrorixSession session, TrackedEntity e, String event, boolean baby) {
        String entity = LevelSounds.entityKey(session, e.identifier, e.uniqueId);
        if (entity == null) {
            return event;
        }
        // The baby variant takes precedence, so a baby in water never gets the in-water variant.
        if (baby && LevelSounds.hasEntitySound(session, event + ".baby", entity)) {
            return event + ".baby";
        }
        String inWater = event + ".in.water";
        // The config is checked first, so blocks are only looked up when an in-water variant
        // exists.
        if (LevelSounds.hasEntitySound(session, inWater, entity) && inWater(session, e)) {
            return inWater;
        }
        return event;
    }

    /**
     * Whether the mirrored blocks hold water just above the entity's feet or at half its height
     * (half a block when the height is unknown).
     */
    static boolean inWater(TalrorixSession session, TrackedEntity e) {
        // An entity at y = 64.0 with height 1.8 is tested at 64.1 and 64.9. With an unknown height
        // the second test is at 64.5.
        if (waterAt.test(session, BlockPos.containing(e.x, e.y + 0.1, e.z))) {
            return true;
        }
        float half = Float.isNaN(e.height) ? 0.5f : e.height * 0.5f;
        return waterAt.test(session, BlockPos.containing(e.x, e.y + half, e.z));
    }

    private static boolean mirrorHasWater(TalrorixSession session, BlockPos pos) {
        if (!BlockTranslator.isKnown(session, pos)) {
            return false;
        }
        // Water in either of the two block layers counts, so a block that also holds water is
        // found.
        return isWater(session, BlockTranslator.bedrockAt(session, pos, 0))
                || isWater(session, BlockTranslator.bedrockAt(session, pos, 1));
    }

    private static boolean isWater(TalrorixSession session, int runtimeId) {
        // A runtime id of -1 means the layer holds no block.
        return runtimeId != -1
                && BlockTranslator.toJava(session, runtimeId).getFluidState().getType().isSame(Fluids.WATER);
    }
}
