/*
 * Static float helpers for the motor, computed through the double-precision Math functions and
 * narrowed back to float. rotationVector and inputVector convert degrees with the float constant
 * before calling sin and cos.
 */
package dev.talrorix.physics;

/** The float maths of the Bedrock motor. Angles given to sin and cos are in radians, others in degrees. */
public final class BedrockMath {
    private static final float DEGREES_TO_RADIANS = 0.017453292F;

    private BedrockMath() {
    }

    public static int floor(float v) {
        // Math.floor before the cast rounds negatives down: -0.5 gives -1, where a plain cast
        // would give 0.
        return (int) Math.floor(v);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static float sign(float v) {
        return Math.signum(v);
    }

    /** Whether two floats are equal within 1e-5. */
    public static boolean equal(float a, float b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    /** The angle in degrees wrapped into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        // Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360) and needs
        // shifting both ways: 190 becomes -170, -200 becomes 160, and 180 becomes -180.
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** The unit look direction for a pitch and yaw in degrees. */
    public static Vec3f rotationVector(float pitch, float yaw) {
        float p = pitch * DEGREES_TO_RADIANS;
        float y = yaw * DEGREES_TO_RADIANS;
        float horizontal = cos(p);
        // Pitch 0 and yaw 0 give (0, 0, 1); a positive pitch tilts the vector downwards because y
        // is minus the sine.
        return new Vec3f(-sin(y) * horizontal, -sin(p), cos(y) * horizontal);
    }

    /**
     * The movement input (x strafe, y, z forward) scaled to speed and turned by the yaw in
     * degrees; input longer than 1 is normalised first, and a negligible input gives zero.
     */
    public static Vec3f inputVector(float x, float y, float z, float speed, float yaw) {
        Vec3f in = new Vec3f(x, y, z);
        float lengthSquared = in.lengthSquared();
        if (lengthSquared < 1.0E-7F) return Vec3f.zero();
        // Only input longer than 1 is normalised, so a diagonal (1, 0, 1) shrinks to length 1
        // while a partial 0.5 keeps its size.
        Vec3f v = (lengthSquared > 1.0F ? in.normalize() : in).multiply(speed);
        float s = sin(yaw * DEGREES_TO_RADIANS);
        float c = cos(yaw * DEGREES_TO_RADIANS);
        // The horizontal part is rotated by the yaw and y passes through: input (0, 0, 1) at yaw
        // 90 gives roughly (-speed, 0, 0).
        return new Vec3f(v.x * c - v.z * s, v.y, v.z * c + v.x * s);
    }
}
