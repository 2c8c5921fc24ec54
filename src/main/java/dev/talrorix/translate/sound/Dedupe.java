package dev.talrorix.translate.sound;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.interaction.LocalPredictions;
import dev.talrorix.translate.movement.MotorTickPayload;
import dev.talrorix.translate.world.BlockTranslator;

import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityTypes;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityEventType;
import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.TakeItemEntityPacket;

/**
 * Decides which sounds are suppressed: those the player causes locally and those that echo a sound
 * that was already played or expected.
 */
final class Dedupe {
    /** Interaction events that count as the player's own when they happen at a block it just changed. */
    static final Set<String> PREDICTED_INTERACTIONS = Set.of(
            "place",
            "item.use.on",
            "door.open",
            "door.close",
            "trapdoor.open",
            "trapdoor.close",
            "fence_gate.open",
            "fence_gate.close",
            "button.click_on",
            "button.click_off",
            "power.on",
            "power.off",
            "bucket.fill.water",
            "bucket.fill.lava",
            "bucket.fill.powder_snow",
            "bucket.fill.fish",
            "bucket.empty.water",
            "bucket.empty.lava",
            "bucket.empty.powder_snow",
            "bucket.empty.fish",
            "bucket.empty.land_animal",
            "bucket.fill.land_animal",
            "ignite",
            "extinguish.candle",
            "copper.wax.on",
            "copper.wax.off",
            "scrape");

    /** Predicted interactions that also match when the changed block is a direct neighbour. */
    static final Set<String> NEIGHBOUR_INTERACTIONS = Set.of(
            "bucket.fill.water",
            "bucket.fill.lava",
            "bucket.fill.powder_snow",
            "bucket.fill.fish",
            "bucket.empty.water",
            "bucket.empty.lava",
            "bucket.empty.powder_snow",
            "bucket.empty.fish",
            "bucket.empty.land_animal",
            "bucket.fill.land_animal",
            "ignite");

    /** Events that belong to the local player when they are tagged with its id. */
    static final Set<String> LOCAL_PLAYER_SOUNDS = Set.of(
            "step",
            "swim",
            "splash",
            "heavy.step",
            "eat",
            "drink",
            "drink.honey",
            "drink.milk",
            "bottle.fill",
            "item.spyglass.use",
            "item.spyglass.stop_using",
            "brush",
            "horn_call0",
            "horn_call1",
            "horn_call2",
            "horn_call3",
            "horn_call4",
            "horn_call5",
            "horn_call6",
            "horn_call7");

    /** Item-use sounds that may arrive with no entity id and still be the player's. */
    static final Set<String> LOCAL_USE_SOUNDS = Set.of(
            "eat",
            "drink",
            "drink.honey",
            "drink.milk",
            "bottle.fill",
            "item.spyglass.use",
            "item.spyglass.stop_using",
            "horn_call0",
            "horn_call1",
            "horn_call2",
            "horn_call3",
            "horn_call4",
            "horn_call5",
            "horn_call6",
            "horn_call7");

    /** Distance from the player within which an untagged use sound counts as the player's. */
    static final double LOCAL_USE_RADIUS = 1.0;

    /** Firework burst sounds expected after a firework explodes. */
    static final Set<Identifier> FIREWORK_SOUNDS = Set.of(
            SoundEvents.FIREWORK_ROCKET_BLAST.location(),
            SoundEvents.FIREWORK_ROCKET_BLAST_FAR.location(),
            SoundEvents.FIREWORK_ROCKET_LARGE_BLAST.location(),
            SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR.location(),
            SoundEvents.FIREWORK_ROCKET_TWINKLE.location(),
            SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR.location());

    /** The pickup sound expected after an item is taken. */
    static final Set<Identifier> ITEM_PICKUP_SOUNDS = Set.of(SoundEvents.ITEM_PICKUP.location());

    /**
     * The orb pickup sound is expected instead of the item one when the taken entity is an
     * experience orb.
     */
    static final Set<Identifier> XP_PICKUP_SOUNDS = Set.of(SoundEvents.EXPERIENCE_ORB_PICKUP.location());

    /** The elder guardian's curse sound. */
    static final Set<Identifier> CURSE_SOUNDS = Set.of(SoundEvents.ELDER_GUARDIAN_CURSE.location());

    /** The elder guardian's curse wisp entity. */
    static final String GUARDIAN_GHOST = "minecraft:elder_guardian_ghost";

    /** Checks whether {@code (x, y, z)} holds a position the player knows it has changed. */
    interface BlockTest {
        /**
         * The coordinates are block coordinates that were already floored.
         */
        boolean test(TalrorixSession session, int x, int y, int z);
    }

    private Dedupe() {}

    /**
     * Turns Bedrock entity events into sounds played now or sounds expected later. Events from
     * untracked entities are dropped, except the curse, which needs no entity.
     */
    static void onEntityEvent(TalrorixSession session, EntityEventPacket packet) {
        EntityEventType type = packet.getType();
        if (type == null) {
            return;
        }
        EntityTracker tracker = session.state(EntityTracker.class);
        TrackedEntity e = tracker.byRuntimeId(packet.getRuntimeEntityId());
        SoundState state = session.state(SoundState.class);
        switch (type) {
            case HURT -> {
                if (e == null) {
                    return;
                }
                if (e.local) {
                    // EntitySounds skips the local player; remember the hurt so later sounds can be matched to it.
                    state.remember(SoundState.Kind.LOCAL_HURT, e.uniqueId, e.x, e.y, e.z);
                } else {
                    EntitySounds.onHurt(session, e);
                }
            }
            case DEATH -> {
                if (e != null) {
                    EntitySounds.onDeath(session, e);
                }
            }
            case FIREWORK_EXPLODE -> {
                if (e != null) {
                    // Burst sounds are matched to this firework within 4 blocks of where it
                    // exploded.
                    state.expect(SoundState.Kind.FIREWORK, FIREWORK_SOUNDS, e.uniqueId, e.x, e.y, e.z, 4.0);
                }
            }
            case ELDER_GUARDIAN_CURSE -> {
                // No source or position: the curse is expected anywhere.
                state.expect(SoundState.Kind.GUARDIAN_CURSE, CURSE_SOUNDS,
                        -1, Float.NaN, Float.NaN, Float.NaN, SoundState.ANYWHERE);
            }
            case DEATH_SMOKE_CLOUD -> {
                if (e != null) {
                    // This is only remembered, not expected. No sound is queued for matching here.
                    state.remember(SoundState.Kind.DEATH_SMOKE, e.uniqueId, e.x, e.y, e.z);
                }
            }
            default -> {
            }
        }
    }

    static void onTakeItem(TalrorixSession session, TakeItemEntityPacket packet) {
        TrackedEntity item = session.state(EntityTracker.class).byRuntimeId(packet.getItemRuntimeEntityId());
        if (item == null) {
            return;
        }
        boolean xp = item.javaType == EntityTypes.EXPERIENCE_ORB;
        // A pickup echo is matched to the taken entity's unique id within 3 blocks.
        session.state(SoundState.class).expect(
                xp ? SoundState.Kind.XP_PICKUP : SoundState.Kind.ITEM_PICKUP,
                xp ? XP_PICKUP_SOUNDS : ITEM_PICKUP_SOUNDS,
                item.uniqueId, item.x, item.y, item.z, 3.0);
    }

    static boolean onPayload(TalrorixSession session, ServerboundCustomPayloadPacket packet) {
        // Each motor tick refreshes the player's last known position, which onLocalPlayer measures
        // against. The y value is stored as eye height.
        if (packet.payload() instanceof MotorTickPayload tick) {
            SoundState state = session.state(SoundState.class);
            state.localX = tick.x();
            state.localEyeY = tick.y();
            state.localZ = tick.z();
        }
        // This method only observes the packet and always returns false.
        return false;
    }

    /** Watches for the curse wisp and expects the curse sound when it appears. */
    static void onAddEntity(TalrorixSession session, AddEntityPacket packet) {
        String id = packet.getIdentifier();
        // The wisp is accepted with or without the "minecraft:" namespace.
        if (id == null || !(id.equals(GUARDIAN_GHOST) || id.equals("elder_guardian_ghost"))) {
            return;
        }
        session.state(SoundState.class).expect(
                SoundState.Kind.GUARDIAN_CURSE, CURSE_SOUNDS,
                -1, Float.NaN, Float.NaN, Float.NaN, SoundState.ANYWHERE);
    }

    static boolean onPlayerAction(TalrorixSession session, ServerboundPlayerActionPacket packet) {
        SoundState state = session.state(SoundState.class);
        switch (packet.getAction()) {
            case START_DESTROY_BLOCK -> state.localDestroyPos = packet.getPos().asLong();
            // Long.MIN_VALUE means no block is being destroyed, and locallyMined checks for it
            // before comparing.
            case ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK -> state.localDestroyPos = Long.MIN_VALUE;
            default -> {
            }
        }
        return false;
    }

    /** True when the sound matches an expected one, which is then counted as deduped. */
    static boolean echo(TalrorixSession session, Identifier sound, long uniqueId, double x, double y, double z) {
        // The deduped count rises only when an expected sound was claimed.
        if (!session.state(SoundState.class).claimExpected(sound, uniqueId, x, y, z)) {
            return false;
        }
        deduped("echo");
        return true;
    }

    /** Counts a sound that was suppressed rather than played, both total and by cause. */
    static void deduped(String reason) {
        DebugStats.inc("sound.deduped");
        DebugStats.inc("sound.deduped." + reason);
    }

    /** True when {@code event} is a predicted interaction at, or for some events next to, a block the player changed. */
    static boolean predictedInteraction(TalrorixSession session, String event, float x, float y, float z) {
        // Non-finite coordinates are rejected before flooring. Otherwise NaN or infinity would
        // floor to a real block coordinate and could match a placement.
        if (!PREDICTED_INTERACTIONS.contains(event) || !finite(x, y, z)) {
            return false;
        }
        // Mth.floor rounds toward negative infinity, so x = -0.5 lands in block -1, not 0.
        int bx = Mth.floor(x);
        int by = Mth.floor(y);
        int bz = Mth.floor(z);
        if (placed.test(session, bx, by, bz)) {
            return true;
        }
        if (!NEIGHBOUR_INTERACTIONS.contains(event)) {
            return false;
        }
        // Only the six face neighbours are checked, not edges or corners.
        for (Direction d : Direction.values()) {
            if (placed.test(session, bx + d.getStepX(), by + d.getStepY(), bz + d.getStepZ())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code event} is one of the player's own {@link #LOCAL_PLAYER_SOUNDS}: either tagged
     * with the player's id, or an untagged use sound played close to the player.
     */
    static boolean localPlayerSound(TalrorixSession session, String event, long id, String identifier, float x, float y, float z) {
        if (!LOCAL_PLAYER_SOUNDS.contains(event)) {
            return false;
        }
        if (isLocal(session, id)) {
            return true;
        }
        // Only use sounds without an entity id (-1 or 0) and without a non-player identifier qualify here.
        if ((id != -1 && id != 0) || !LOCAL_USE_SOUNDS.contains(event)) {
            return false;
        }
        // An empty identifier, ":" and "minecraft:player" all count as no identifier. Any other
        // value is a different entity.
        if (identifier != null && !identifier.isEmpty()
                && !identifier.equals(":") && !identifier.equals("minecraft:player")) {
            return false;
        }
        // The sound must lie within 1.0 of the last position taken from motor ticks.
        return session.state(SoundState.class).onLocalPlayer(x, y, z, LOCAL_USE_RADIUS);
    }

    /** True when the player just changed the block here and the mirrored block is a comparator. */
    static boolean predictedComparatorClick(TalrorixSession session, float x, float y, float z) {
        // A comparator click only counts when the player just placed a block at this spot.
        if (!predictedChange(session, x, y, z)) {
            return false;
        }
        String name = mirroredBlock.apply(session, BlockPos.containing(x, y, z));
        return name != null && name.endsWith("_comparator");
    }

    /** True when the player recently broke the block at this position. */
    static boolean predictedBreak(TalrorixSession session, float x, float y, float z) {
        return finite(x, y, z)
                && LocalPredictions.recentlyBroken(session, Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    /** True when the player has just placed a block at this position — a change there is theirs. */
    static boolean predictedChange(TalrorixSession session, float x, float y, float z) {
        return finite(x, y, z) && placed.test(session, Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    /** True when the player is currently destroying the block at this position. */
    static boolean locallyMined(TalrorixSession session, float x, float y, float z) {
        long pos = session.state(SoundState.class).localDestroyPos;
        // The sentinel is checked first so that no real position is ever compared against
        // Long.MIN_VALUE.
        return pos != Long.MIN_VALUE && finite(x, y, z)
                && BlockPos.asLong(Mth.floor(x), Mth.floor(y), Mth.floor(z)) == pos;
    }

    /** True when {@code id} names the player. */
    static boolean isLocal(TalrorixSession session, long id) {
        // Ids -1 and 0 mean the sound has no entity, so neither can name the player.
        if (id == -1 || id == 0) {
            return false;
        }
        TrackedEntity local = session.state(EntityTracker.class).localPlayer();
        // Either id form matches, since sounds may carry the unique or the runtime id.
        return local != null && (local.uniqueId == id || local.runtimeId == id);
    }

    /** The tracked source of a sound, matched whether the transport carried its unique or runtime id. */
    static TrackedEntity source(TalrorixSession session, long id) {
        if (id == -1 || id == 0) {
            return null;
        }
        EntityTracker tracker = session.state(EntityTracker.class);
        // The unique id is tried first. If a number is one entity's unique id and another's
        // runtime id, the unique-id entity wins.
        TrackedEntity e = tracker.byUniqueId(id);
        return e != null ? e : tracker.byRuntimeId(id);
    }

    /** The id a sound's source should ride as — its unique id, whichever way it arrived. */
    static long sourceId(TalrorixSession session, long id) {
        TrackedEntity e = source(session, id);
        // The result is -1 when the source is not tracked, the same "no entity" value the id
        // checks use.
        return e == null ? -1 : e.uniqueId;
    }

    private static String mirrorName(TalrorixSession session, BlockPos pos) {
        // Positions BlockTranslator does not know give null rather than a guessed block name.
        if (!BlockTranslator.isKnown(session, pos)) {
            return null;
        }
        return BlockTranslator.bedrockName(session, BlockTranslator.bedrockAt(session, pos));
    }

    /** Looks up the Bedrock name of the mirrored block at a position, or null when it is unknown. */
    static BiFunction<TalrorixSession, BlockPos, String> mirroredBlock = Dedupe::mirrorName;

    /** Tells whether the player recently placed a block at a position. */
    static BlockTest placed = LocalPredictions::recentlyPlaced;

    /**
     * Used before every floor so that NaN and infinite positions never map to a block.
     */
    static boolean finite(float x, float y, float z) {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }
}
