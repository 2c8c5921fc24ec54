/*
 * Estimates where a player's look ray meets a tracked entity as the Bedrock side shows it, and how
 * far from the eye that happens. Java's reported hit point serves as a sanity check on the result.
 * attack and hover take the last tick sent by MovementSession and have locate compare the entity's
 * view at that tick with the view one tick later or one tick earlier. locate refuses entities that
 * ride something and hits that lie farther than MODEL_TRUST from both boxes. Otherwise it casts a
 * RAY_LENGTH segment along the look direction and returns a Hit. A null return means no usable
 * estimate.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.BedrockView;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.movement.MovementSession;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TargetModel {
    static final double REACH = 2.9;
    /**
     * Eye height above the feet while sneaking; standing uses InteractionPayloads.EYE_OFFSET.
     */
    static final double SNEAK_EYE_OFFSET = 1.27;
    // Largest distance between Java's hit point and the modelled boxes that is still trusted.
    static final double MODEL_TRUST = 2.0;
    /**
     * Boxes farther than this along the look direction are never hit by the ray, and the clamped
     * fallback is used instead.
     */
    private static final double RAY_LENGTH = 7.0;

    /**
     * distance is measured from the player's eye, not from Java's hit point.
     */
    record Hit(Vec3 point, double distance) {}

    private TargetModel() {}

    static Hit attack(TalrorixSession session, int javaId, InteractionPayloads.PlayerSnapshot player, Vec3 javaHit) {
        long tick = session.state(MovementSession.class).lastSentTick();
        // Pairing the last sent tick with the next one covers a target that moves between what was
        // shown and what Bedrock evaluates.
        return locate(session, javaId, player, javaHit, tick, tick + 1);
    }

    /** Like {@link #attack}, but compares against the previous tick's view instead of the next one. */
    static Hit hover(TalrorixSession session, int javaId, InteractionPayloads.PlayerSnapshot player, Vec3 javaHit) {
        long tick = session.state(MovementSession.class).lastSentTick();
        return locate(session, javaId, player, javaHit, tick, tick - 1);
    }

    static Hit locate(TalrorixSession session, int javaId, InteractionPayloads.PlayerSnapshot player, Vec3 javaHit,
                      long shownTick, long otherTick) {
        if (player == null || javaHit == null) return null;
        EntityTracker tracker = session.state(EntityTracker.class);
        TrackedEntity target = tracker.byJavaId(javaId);
        // Entities riding a vehicle are skipped, and so are unknown ids.
        if (target == null || target.vehicle != TrackedEntity.NONE) return null;
        BedrockView shown = tracker.bedrockView(javaId, shownTick);
        BedrockView other = tracker.bedrockView(javaId, otherTick);
        // Only the shown view is required; without the other view both comparisons fall back to
        // the shown box.
        if (shown == null) return null;

        AABB shownBox = shown.attackBox();
        AABB otherBox = other == null ? shownBox : other.attackBox();
        // The hit is checked against whichever box is nearer. Example: 1.5 from the shown box and
        // 2.5 from the other gives 1.5, which is within MODEL_TRUST and therefore trusted.
        if (Math.sqrt(Math.min(shownBox.distanceToSqr(javaHit), otherBox.distanceToSqr(javaHit)))
                > MODEL_TRUST) {
            DebugStats.inc("interaction.targetModelDisagrees");
            return null;
        }

        Vec3 eye = eye(player);
        Vec3 end = eye.add(look(player).scale(RAY_LENGTH));
        Vec3 shownRay = rayHit(shownBox, eye, end);
        Vec3 otherRay = rayHit(otherBox, eye, end);
        if (shownRay == null && otherRay == null) {
            // Neither box lies on the look ray: clamp Java's point into the shown box and
            // measure reach from the eye to the nearer box.
            return new Hit(clamp(javaHit, shownBox),
                    Math.sqrt(Math.min(shownBox.distanceToSqr(eye), otherBox.distanceToSqr(eye))));
        }
        double shownDistance = shownRay == null ? Double.MAX_VALUE : shownRay.distanceTo(eye);
        double otherDistance = otherRay == null ? Double.MAX_VALUE : otherRay.distanceTo(eye);
        // The point prefers the shown box, but the distance takes the nearer hit. Example: shown
        // hit at 3.1 and other hit at 2.6 returns the shown point with distance 2.6.
        return new Hit(shownRay != null ? shownRay : otherRay, Math.min(shownDistance, otherDistance));
    }

    static Vec3 eye(InteractionPayloads.PlayerSnapshot player) {
        return new Vec3(player.x(),
                player.y() + (player.sneaking() ? SNEAK_EYE_OFFSET : InteractionPayloads.EYE_OFFSET),
                player.z());
    }

    static Vec3 look(InteractionPayloads.PlayerSnapshot player) {
        double yaw = Math.toRadians(player.yaw());
        double pitch = Math.toRadians(player.pitch());
        double horizontal = Math.cos(pitch);
        // Java yaw/pitch convention: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0, 0),
        // and pitch 90 looks straight down (0, -1, 0).
        return new Vec3(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    private static Vec3 rayHit(AABB box, Vec3 eye, Vec3 end) {
        // AABB.clip finds no entry point from inside the box, so an eye inside counts as a hit at
        // the eye with distance zero.
        if (box.contains(eye)) return eye;
        return box.clip(eye, end).orElse(null);
    }

    private static Vec3 clamp(Vec3 point, AABB box) {
        // Clamping each axis separately yields the point in the box nearest to Java's hit.
        return new Vec3(Math.clamp(point.x, box.minX, box.maxX),
                Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
    }
}
