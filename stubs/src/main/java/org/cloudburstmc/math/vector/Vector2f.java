// Replacement for CloudburstMC math (not served here): only what the mod uses.
package org.cloudburstmc.math.vector;

import java.util.*;

public final class Vector2f {
    public static final Vector2f ZERO = new Vector2f(0, 0);

    private final float x;
    private final float y;

    private Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2f from(float x, float y) {
        return new Vector2f(x, y);
    }

    public static Vector2f from(double x, double y) {
        return new Vector2f((float) x, (float) y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getFloorX() {
        return (int) Math.floor(x);
    }

    public int getFloorY() {
        return (int) Math.floor(y);
    }

    public Vector2f add(float x, float y) {
        return from(this.x + x, this.y + y);
    }

    public Vector2f add(Vector2f v) {
        return add(v.x, v.y);
    }

    public Vector2f sub(float x, float y) {
        return from(this.x - x, this.y - y);
    }

    public Vector2f sub(Vector2f v) {
        return sub(v.x, v.y);
    }

    public Vector2f mul(float x, float y) {
        return from(this.x * x, this.y * y);
    }

    public Vector2f mul(Vector2f v) {
        return mul(v.x, v.y);
    }

    public Vector2f mul(float s) {
        return from(x * s, y * s);
    }

    public Vector2f div(float s) {
        return from(x / s, y / s);
    }

    public float lengthSquared() {
        return x * x + y * y;
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public float distanceSquared(Vector2f v) {
        return sub(v).lengthSquared();
    }

    public float distance(Vector2f v) {
        return (float) Math.sqrt(distanceSquared(v));
    }

    public float dot(Vector2f v) {
        return x * v.x + y * v.y;
    }

    public Vector2f normalize() {
        float l = length();
        // Throws only at exactly zero; CloudburstMC also throws when the length is below float
        // epsilon.
        if (l == 0f) throw new ArithmeticException("Cannot normalize the zero vector");
        return from(x / l, y / l);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Vector2f v && Float.compare(x, v.x) == 0 && Float.compare(y, v.y) == 0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
