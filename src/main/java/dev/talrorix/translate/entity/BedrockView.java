package dev.talrorix.translate.entity;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.movement.MovementSession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * An entity's position and box as the Bedrock client currently shows it, interpolated between
 * moves that are applied once the client has received them.
 */
public record BedrockView(double x, double y, double z, float width, float height, float scale) {

    /** Extra margin added around {@link #box()} for attack checks. */
    public static final double ATTACK_GROWTH = 0.1;

    /**
     * Unscaled sizes in blocks. The method of multiplies them by the scale.
     */
    private static final float PLAYER_WIDTH = 0.6f;
    private static final float PLAYER_HEIGHT = 1.8f;
    private static final float PLAYER_SNEAKING_HEIGHT = 1.5f;
    private static final float PLAYER_PRONE_HEIGHT = 0.6f;
    private static final float PLAYER_SLEEPING_SIZE = 0.2f;

    /** A view with scale 1. */
    public BedrockView(double x, double y, double z, float width, float height) {
        this(x, y, z, width, height, 1f);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The box centered horizontally on the view position, based at its feet. */
    public AABB box() {
        // The box spans half the width on each side. For example, width 0.6 at x 10 gives 9.7 to
        // 10.3.
        final double half = width / 2;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    /** {@link #box()} widened by {@link #ATTACK_GROWTH}. */
    public AABB attackBox() {
        return box().inflate(ATTACK_GROWTH);
    }

    /** What Bedrock shows right now, at the latest client tick. */
    public static BedrockView now(TalrorixSession session, int javaId) {
        return session.state(EntityTracker.class).bedrockView(javaId, receiptTick(session));
    }

    /** The latest client tick recorded by the movement session. */
    static long receiptTick(TalrorixSession s) {
        return s.state(MovementSession.class).lastSentTick();
    }

    /** A spawn shows immediately at the current position and shape. */
    static void spawned(TalrorixSession session, TrackedEntity e) {
        long t = receiptTick(session);
        // Views store the feet position, so the move offset is taken off the tracked y.
        var bottom = e.y - EntityOffsets.moveOffset(e);
        // From and to are equal with one step, so the view reads the spawn position at any tick.
        e.viewFromX = e.viewToX = e.x;
        e.viewToY = bottom;
        e.viewFromY = bottom;
        e.viewFromZ = e.viewToZ = e.z;
        e.viewTick = t;
        e.viewSteps = 1;

        var shape = shape(e);
        // Shape and view fields are set together, so a later reshaped call compares against what
        // is shown and skips a no-op.
        e.viewWidth = e.shapeWidth = shape[0];
        e.viewHeight = e.shapeHeight = shape[1];
        e.viewScale = e.shapeScale = shape[2];
    }

    /**
     * A receipted move toward the entity's current feet position, taking {@code steps} ticks;
     * {@code snap} makes it a single step.
     */
    static void moved(TalrorixSession session, TrackedEntity e, boolean snap) {
        var bottom = e.y - EntityOffsets.moveOffset(e);
        // The target is captured now but applied to the view only when Receipts applies its batch.
        var move = new Move(e, e.x, bottom, e.z, snap ? 1 : EntityOffsets.lerpTicks(e));
        session.state(Receipts.class, Receipts::new).add(session, move);
    }

    /** A receipted shape change, queued only when the width, height or scale differ. */
    static void reshaped(TalrorixSession session, TrackedEntity e) {
        // Local entities never queue a reshape. Their view shape stays as spawned set it.
        if (e.local) return;
        var shape = shape(e);
        // Float.compare treats NaN as equal to NaN, so an unknown size does not queue a reshape
        // every time.
        if (Float.compare(shape[0], e.shapeWidth) == 0
                && Float.compare(shape[1], e.shapeHeight) == 0
                && Float.compare(shape[2], e.shapeScale) == 0) {
            return;
        }
        // The shape fields change at once, while the view fields follow only when the Reshape is
        // applied.
        e.shapeWidth = shape[0];
        e.shapeHeight = shape[1];
        e.shapeScale = shape[2];
        session.state(Receipts.class, Receipts::new).add(session, new Reshape(e, shape[0], shape[1], shape[2]));
    }

    /** What Bedrock shows at a client tick. */
    static BedrockView of(TrackedEntity e, long t) {
        double x;
        double y;
        double z;
        // Long.MIN_VALUE means no move has been applied yet, so the live position is used.
        if (e.viewTick == Long.MIN_VALUE) {
            x = e.x;
            y = e.y - EntityOffsets.moveOffset(e);
            z = e.z;
        } else {
            var f = fraction(e, t);
            x = lerp(f, e.viewFromX, e.viewToX);
            y = lerp(f, e.viewFromY, e.viewToY);
            z = lerp(f, e.viewFromZ, e.viewToZ);
        }
        float w, h, s;
        // NaN width means no shape has been applied yet. All three live values are used together.
        if (Float.isNaN(e.viewWidth)) {
            var shape = shape(e);
            w = shape[0];
            h = shape[1];
            s = shape[2];
        } else {
            w = e.viewWidth;
            h = e.viewHeight;
            s = e.viewScale;
        }
        // Width and height are scaled here. For example, width 0.6 with scale 2 gives 1.2.
        return new BedrockView(x, y, z, w * s, h * s, s);
    }

    /**
     * The entity's unscaled width, height and its scale. Players use their pose-dependent height;
     * other entities use the reported dimensions, falling back to the Java type's.
     */
    private static float[] shape(TrackedEntity e) {
        float w, h;
        if (e.isPlayer()) {
            // Player width and height fall back to defaults independently of each other.
            w = Float.isNaN(e.width) ? PLAYER_WIDTH : e.width;
            h = playerHeight(e);
        } else if (!Float.isNaN(e.width) && !Float.isNaN(e.height)) {
            w = e.width;
            h = e.height;
        } else {
            // Keep the reported dimensions and fill only the side still unknown.
            var dims = e.javaType.getDimensions();
            w = Float.isNaN(e.width) ? dims.width() : e.width;
            h = Float.isNaN(e.height) ? dims.height() : e.height;
        }
        return new float[] {w, h, e.scale};
    }

    /** The height Bedrock's player box takes under the current pose flags. */
    private static float playerHeight(TrackedEntity e) {
        var height = Float.isNaN(e.height) ? PLAYER_HEIGHT : e.height;
        if (e.flag(EntityFlag.SLEEPING)
                || (e.getInt(EntityDataTypes.PLAYER_FLAGS, 0) & 0x02) != 0) {
            return PLAYER_SLEEPING_SIZE;
        }
        if (e.flag(EntityFlag.SWIMMING) || e.flag(EntityFlag.GLIDING) || e.flag(EntityFlag.CRAWLING)) {
            // Math.min keeps a reported height that is already below the pose height.
            return Math.min(height, PLAYER_PRONE_HEIGHT);
        }
        return e.flag(EntityFlag.SNEAKING) ? Math.min(height, PLAYER_SNEAKING_HEIGHT) : height;
    }

    private static double fraction(TrackedEntity e, long t) {
        // With 4 steps, 1 elapsed tick gives 0.25, and 4 or more gives 1. A tick at or before
        // viewTick gives 0. Zero steps never divides, because any positive elapsed value returns
        // 1.
        long elapsed = t - e.viewTick;
        if (elapsed <= 0) return 0;
        return elapsed >= e.viewSteps ? 1 : elapsed / (double) e.viewSteps;
    }

    private static double lerp(double f, double from, double to) {
        // At f of 1 or more the target is returned exactly, without rounding error.
        return f >= 1 ? to : from + (to - from) * f;
    }

    /** A view mutation, applied at the client tick on which its batch is known to be applied. */
    private sealed interface Change {
        void apply(long t);
    }

    private record Move(TrackedEntity e, double x, double y, double z, int steps) implements Change {
        @Override
        public void apply(long t) {
            // Start from where the view currently is, then head for the new target.
            if (e.viewTick == Long.MIN_VALUE) {
                e.viewFromX = x;
                e.viewFromY = y;
                e.viewFromZ = z;
            } else {
                // Starting from the interpolated point keeps a move that arrives mid-step from
                // jumping.
                var f = fraction(e, t);
                e.viewFromX = lerp(f, e.viewFromX, e.viewToX);
                e.viewFromY = lerp(f, e.viewFromY, e.viewToY);
                e.viewFromZ = lerp(f, e.viewFromZ, e.viewToZ);
            }
            e.viewToX = x;
            e.viewToY = y;
            e.viewToZ = z;
            e.viewTick = t;
            e.viewSteps = steps;
        }
    }

    private record Reshape(TrackedEntity e, float width, float height, float scale) implements Change {
        @Override
        public void apply(long t) {
            e.viewWidth = width;
            e.viewHeight = height;
            e.viewScale = scale;
        }
    }

    /**
     * Collects view mutations per session and flushes them on the session executor; each batch is
     * applied, in order, once the client has applied what was sent before it.
     */
    static final class Receipts {
        /**
         * The list is swapped on flush rather than cleared, because the callback still holds the
         * previous batch.
         */
        private List<Change> open = new ArrayList<>();

        private boolean flushQueued;

        void add(TalrorixSession s, Change c) {
            open.add(c);
            // One flush runs per executor turn. Changes added before it runs join the same batch.
            if (flushQueued) return;
            flushQueued = true;
            s.executor().execute(() -> flush(s));
        }

        private void flush(TalrorixSession s) {
            // Reset first so the next add schedules a new flush even when this one returns early.
            flushQueued = false;
            if (open.isEmpty() || s.isClosed()) return;
            var batch = open;
            open = new ArrayList<>();

            DebugStats.inc("entity.view.barriers");
            // The tick at send time is compared with the tick at apply time, and the gap is
            // counted as late ticks.
            var sentTick = receiptTick(s);
            s.afterClientApplied(() -> {
                long t = BedrockView.receiptTick(s);
                if (t > sentTick) DebugStats.add("entity.view.lateTicks", t - sentTick);
                // Changes apply in queue order and share one tick t.
                for (var c : batch) c.apply(t);
            });
        }
    }
}
