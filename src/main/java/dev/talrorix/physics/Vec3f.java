/*
 * Float vector whose arithmetic methods never change the receiver, while its public fields may be
 * written directly. Writing the fields of a shared instance changes it for every holder, and copy
 * gives a detached one.
 */
package dev.talrorix.physics;

/**
 * A mutable float vector for the Bedrock motor. Callers may change {@code x}, {@code y} and
 * {@code z} in place; every method that returns a vector returns a new one.
 */
public final class Vec3f {
    public float x;
    public float y;
    public float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3f zero() {
        return new Vec3f(0.0F, 0.0F, 0.0F);
    }

    public Vec3f copy() {
        return new Vec3f(x, y, z);
    }

    public Vec3f add(Vec3f o) {
        return add(o.x, o.y, o.z);
    }

    public Vec3f add(float dx, float dy, float dz) {
        return new Vec3f(x + dx, y + dy, z + dz);
    }

    public Vec3f multiply(float f) {
        return multiply(f, f, f);
    }

    public Vec3f multiply(float fx, float fy, float fz) {
        return new Vec3f(x * fx, y * fy, z * fz);
    }

    /** The unit vector in this direction; a vector too short to have one gives zero. */
    public Vec3f normalize() {
        float len = length();
        // The cut-off applies to the length, not its square: a vector of length 0.00005 becomes
        // zero instead of being blown up to unit size by a tiny divisor.
        return len < 1.0E-4F ? zero() : new Vec3f(x / len, y / len, z / len);
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public float lengthSquared() {
        return x * x + y * y + z * z;
    }

    public float horizontalLength() {
        return (float) Math.sqrt(horizontalLengthSquared());
    }

    /**
     * Leaves out y, which is the vertical axis in the vectors BedrockMath builds.
     */
    public float horizontalLengthSquared() {
        return x * x + z * z;
    }

    public boolean isFinite() {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
