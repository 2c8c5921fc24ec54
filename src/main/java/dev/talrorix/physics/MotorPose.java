package dev.talrorix.physics;

import net.minecraft.world.entity.Pose;

/** Player poses with their box dimensions, eye height and matching Java pose. */
public enum MotorPose {
    STANDING(0.6F, 1.8F, 1.62F, Pose.STANDING),
    CROUCHING(0.6F, 1.5F, 1.27F, Pose.CROUCHING),
    SWIMMING(0.6F, 0.6F, 0.4F, Pose.SWIMMING),
    GLIDING(0.6F, 0.6F, 0.4F, Pose.FALL_FLYING),
    SPIN_ATTACK(0.6F, 0.6F, 0.4F, Pose.SPIN_ATTACK),
    /**
     * Sleeping and dying use a 0.2 box; dying keeps the standing eye height.
     */
    SLEEPING(0.2F, 0.2F, 0.2F, Pose.SLEEPING),
    DYING(0.2F, 0.2F, 1.62F, Pose.DYING);

    public final float width;
    public final float height;
    public final float eyeHeight;
    /** Matching Java pose. */
    public final Pose java;

    MotorPose(float width, float height, float eyeHeight, Pose java) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.java = java;
    }

    /**
     * Example: STANDING at (10, 64, 10) gives (9.7, 64, 9.7) to (10.3, 65.8, 10.3).
     */
    public Box boxAt(float x, float y, float z) {
        float half = width / 2F;
        // Box with its bottom at y, centred on x and z.
        return new Box(x - half, y, z - half, x + half, y + height, z + half);
    }
}
