package dev.talrorix.physics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Movement collision solver using the block shapes from {@link BedrockShapes},
 * with sneak edge back-off and step-up.
 */
public final class Collider {

    /**
     * Default step height; the four-argument constructor passes it through, and collide() tries
     * climbing by this amount.
     */
    public static final float STEP_HEIGHT = 0.6F;

    /** Largest movement allowed on any single axis. */
    public static final float MAX_MOVE = 100.0F;

    /** Inset of the edge probe from each side of the box. */
    static final float EDGE_BOUNDARY = 0.025F;
    /** Edge probe depth as a multiple of the step height. */
    static final float EDGE_DROP = 1.01F;

    private final MotorWorld world;
    private final MotorState s;
    private final boolean wantsDown;
    private final boolean leatherBoots;
    private final float stepHeight;

    public Collider(MotorWorld world, MotorState s, boolean wantsDown, boolean leatherBoots) {
        this(world, s, wantsDown, leatherBoots, STEP_HEIGHT);
    }

    public Collider(MotorWorld world, MotorState s, boolean wantsDown, boolean leatherBoots, float stepHeight) {
        this.world = world;
        this.s = s;
        this.wantsDown = wantsDown;
        this.leatherBoots = leatherBoots;
        this.stepHeight = stepHeight;
    }

    /** Collision boxes overlapping an area (entities + blocks). */
    public List<Box> colliders(Box area) {
        List<Box> out = new ArrayList<>();
        // Entity boxes come from the padded area and are kept without the intersects check that
        // block shapes get below.
        world.entityColliders(area.expand(1.0E-7F), out);
        // The block scan reaches one cell past the padded area on every side, so shapes that
        // extend outside their own cell are still found; each shape is then kept only if it meets
        // the area itself.
        int x0 = BedrockMath.floor(area.minX - 1.0E-7D) - 1;
        int x1 = BedrockMath.floor(area.maxX + 1.0E-7D) + 1;
        int y0 = BedrockMath.floor(area.minY - 1.0E-7D) - 1;
        int y1 = BedrockMath.floor(area.maxY + 1.0E-7D) + 1;
        int z0 = BedrockMath.floor(area.minZ - 1.0E-7D) - 1;
        int z1 = BedrockMath.floor(area.maxZ + 1.0E-7D) + 1;
        Box entityBox = s.box();

        // Reused for every block and cleared first, so each block's shapes are filtered before the
        // next block is collected.
        List<Box> scratch = new ArrayList<>(4);
        for (int x = x0; x <= x1; ++x) {
            for (int z = z0; z <= z1; ++z) {
                // Unloaded columns contribute no collision.
                if (!world.chunkLoaded(x, z)) continue;
                for (int y = y0; y <= y1; ++y) {
                    BlockState block = world.block(x, y, z);
                    if (block.isAir()) continue;
                    scratch.clear();
                    // Block shapes depend on the moving entity's box, wantsDown, fall distance and
                    // leather boots, not only on the block state.
                    BedrockShapes.collect(world, block, x, y, z, entityBox,
                            wantsDown, s.fallDistance, leatherBoots, scratch);
                    for (Box b : scratch) {
                        if (b.intersects(area)) out.add(b);
                    }
                }
            }
        }
        return out;
    }

    /** True when nothing collides with the given box. */
    public boolean noCollision(Box bb) {
        return colliders(bb).isEmpty();
    }

    /** True when nothing lies within {@code distance} below the feet of the
     *  current box shifted by (dx, dz). */
    public boolean canFallAtLeast(float dx, float dz, float distance) {
        Box currentBox = s.box();
        // The slab spans from the feet down to distance plus 1.0E-5 below them, so a floor exactly
        // distance below still counts as a collision.
        Box slab = new Box(currentBox.minX + dx,
                currentBox.minY - distance - 1.0E-5F,
                currentBox.minZ + dz,
                currentBox.maxX + dx,
                currentBox.minY,
                currentBox.maxZ + dz);
        return noCollision(slab);
    }

    /**
     * Clamps each axis of a movement to ±{@link #MAX_MOVE}; movements already
     * within range are returned as they are.
     */
    public static Vec3f bounded(Vec3f movement) {
        // In-range movements come back as the same instance, not a copy. Example: (150, -3, -200)
        // becomes (100, -3, -100).
        if (Math.abs(movement.x) <= MAX_MOVE
                && Math.abs(movement.y) <= MAX_MOVE
                && Math.abs(movement.z) <= MAX_MOVE) {
            return movement;
        }
        return new Vec3f(clamp(movement.x), clamp(movement.y), clamp(movement.z));
    }

    private static float clamp(float v) {
        return Math.max(-MAX_MOVE, Math.min(MAX_MOVE, v));
    }

    /**
     * True when a probe box finds nothing. The probe is inset 0.025 on each side, shifted by (dx,
     * dz) and lowered by stepHeight * 1.01, which is 0.606 with the default step.
     */
    public boolean overEdge(float dx, float dz) {
        Box current = s.box();
        float width = EDGE_BOUNDARY;
        float drop = stepHeight * EDGE_DROP;
        Box slab = new Box(current.minX + width + dx,
                current.minY - drop,
                current.minZ + width + dz,
                current.maxX - width + dx,
                current.maxY - drop,
                current.maxZ - width + dz);
        return noCollision(slab);
    }

    /**
     * While sneaking on the ground, shrinks the horizontal movement in 0.05
     * block steps until the box would no longer drop over an edge, first per
     * axis and then for the combined move.
     */
    public Vec3f maybeBackOffFromEdge(Vec3f m) {
        // Bounding first caps each axis at 100, so each loop below runs at most about 2000 times.
        m = bounded(m);
        if (!s.sneaking || !s.onGround) return m;
        float x = m.x;
        float z = m.z;
        float stepX = BedrockMath.sign(x) * 0.05F;
        float stepZ = BedrockMath.sign(z) * 0.05F;

        // Each axis is backed off alone first. The combined move is checked afterwards because two
        // safe single-axis moves can still pass over a corner.
        for (; x != 0.0F && overEdge(x, 0.0F); x = step(x, stepX)) {
            // A remainder of 0.05 or less snaps to zero instead of stepping past it. Example: 0.12
            // goes to 0.07, then 0.02, then 0.
            if (Math.abs(x) <= 0.05D) {
                x = 0.0F;
                break;
            }
        }
        for (; z != 0.0F && overEdge(0.0F, z); z = step(z, stepZ)) {
            if (Math.abs(z) <= 0.05D) {
                z = 0.0F;
                break;
            }
        }
        // The loop ends as soon as either axis reaches zero. Each axis snaps to zero once it is
        // within 0.05.
        while (x != 0.0F && z != 0.0F && overEdge(x, z)) {
            if (Math.abs(x) <= 0.05D) x = 0.0F;
            else x = step(x, stepX);

            if (Math.abs(z) <= 0.05D) z = 0.0F;
            else z = step(z, stepZ);
        }
        return new Vec3f(x, m.y, z);
    }

    /**
     * If float rounding swallows the subtraction, zero is returned so the back-off loops still
     * end.
     */
    private static float step(float value, float by) {
        float next = value - by;
        return next == value ? 0.0F : next;
    }

    /**
     * Resolves a movement against the colliders, then tries stepping up to
     * the step height when a horizontal move is blocked while on the ground.
     */
    public Vec3f collide(Vec3f m) {
        m = bounded(m);
        Box box = s.box();
        List<Box> entities = new ArrayList<>();
        // Entity boxes are gathered once over the whole swept area and reused by every trial
        // below.
        world.entityColliders(box.stretch(m).expand(1.0E-7F), entities);
        // No movement: nothing to resolve.
        Vec3f m1 = m.lengthSquared() == 0 ? m.copy()
                : collideBoundingBox(m, box, entities);

        boolean xBlocked = !BedrockMath.equal(m.x, m1.x);
        boolean zBlocked = !BedrockMath.equal(m.z, m1.z);
        boolean yBlocked = !BedrockMath.equal(m.y, m1.y);
        // Counts as landing only when a downward move was cut short.
        boolean isOnGround = yBlocked && m.y < 0.0D;

        // Step-up is tried only on the ground, now or before, and only when a horizontal axis was
        // blocked.
        if ((isOnGround || s.onGround) && (xBlocked || zBlocked)) {
            // The first candidate rises and moves in one pass, with Y resolved before X and Z.
            Vec3f stepped = collideBoundingBox(new Vec3f(m.x, stepHeight, m.z), box, entities);
            // The second candidate measures the rise in the box stretched along the horizontal
            // path, so a ceiling anywhere on the path limits it.
            Vec3f up = collideBoundingBox(new Vec3f(0.0F, stepHeight, 0.0F),
                    box.stretch(m.x, 0.0F, m.z), entities);
            // The second candidate runs only when a ceiling cut the rise short. In that case it
            // moves horizontally from the lowered height.
            if (up.y < stepHeight) {
                Vec3f t = collideBoundingBox(new Vec3f(m.x, 0.0F, m.z),
                        box.offset(up), entities).add(up);
                if (t.horizontalLengthSquared() > stepped.horizontalLengthSquared()) {
                    stepped = t;
                }
            }
            // A step wins only if it goes farther horizontally than the plain move. It then drops
            // back by the climbed height. Example: a 0.5 ledge means rise 0.6, drop 0.1, net y
            // 0.5.
            if (stepped.horizontalLengthSquared() > m1.horizontalLengthSquared()) {
                // Settle back down after stepping up.
                m1 = stepped.add(collideBoundingBox(new Vec3f(0.0F, -stepped.y, 0.0F),
                        box.offset(stepped), entities));
            }
        }
        return m1;
    }

    private Vec3f collideBoundingBox(Vec3f m, Box box, List<Box> entities) {
        List<Box> all = colliders(box.stretch(m));
        for (Box e : entities) {
            if (e.intersects(box.stretch(m))) all.add(e);
        }
        return collideWithShapes(m, box, all);
    }

    /** Axes resolved in the order Y (1), X (0), Z (2). */
    private static Vec3f collideWithShapes(Vec3f m, Box box, List<Box> colliders) {
        // With no colliders the request is returned unchanged, as a copy.
        if (colliders.isEmpty()) return m.copy();
        float x = m.x;
        float y = m.y;
        float z = m.z;
        if (y != 0.0F) {
            y = maxOffset(1, box, colliders, y);
            if (y != 0.0F) box = box.offset(0.0F, y, 0.0F);
        }
        if (x != 0.0F) {
            x = maxOffset(0, box, colliders, x);
            if (x != 0.0F) box = box.offset(x, 0.0F, 0.0F);
        }
        if (z != 0.0F) {
            z = maxOffset(2, box, colliders, z);
        }
        return new Vec3f(x, y, z);
    }

    private static float maxOffset(int axis, Box moving, List<Box> colliders,
                                   float maxDist) {
        for (Box c : colliders) {
            // Below 1.0E-7 the remaining distance counts as zero and the remaining colliders are
            // skipped. Each collider's result becomes the limit for the next.
            if (Math.abs(maxDist) < 1.0E-7F) return 0.0F;
            maxDist = c.calculateMaxDistance(axis, moving, maxDist);
        }
        return maxDist;
    }
}
