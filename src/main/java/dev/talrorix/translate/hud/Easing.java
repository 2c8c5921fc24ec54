/*
 * Maps a protocol ease type name to a curve and evaluates it on clamped progress. Each constant
 * wraps a function of t. byName matches names case-insensitively against the constant names and
 * falls back to LINEAR. apply clamps t to [0, 1] before calling the curve, so no curve is ever
 * evaluated outside that range. The in-out power curves share inOut, and the bounce curves share
 * bounce.
 */
package dev.talrorix.translate.hud;

import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

/** The Bedrock camera ease curves, each mapping progress {@code t} in [0, 1] to eased progress. */
public enum Easing {
    LINEAR(t -> t),
    /**
     * A damped cosine. At t=0 it gives 1-1 = 0, and at t=1 it gives 1 - cos(4.5π)e^-6 = 1 because
     * cos(4.5π) is 0; in between it overshoots and settles.
     */
    SPRING(t -> 1 - Math.cos(t * Math.PI * 4.5) * Math.exp(-6 * t)),
    IN_QUAD(t -> t * t),
    OUT_QUAD(t -> 1 - (1 - t) * (1 - t)),
    IN_OUT_QUAD(t -> inOut(t, 2)),
    IN_CUBIC(t -> t * t * t),
    OUT_CUBIC(t -> 1 - Math.pow(1 - t, 3)),
    IN_OUT_CUBIC(t -> inOut(t, 3)),
    IN_QUART(t -> Math.pow(t, 4)),
    OUT_QUART(t -> 1 - Math.pow(1 - t, 4)),
    IN_OUT_QUART(t -> inOut(t, 4)),
    IN_QUINT(t -> Math.pow(t, 5)),
    OUT_QUINT(t -> 1 - Math.pow(1 - t, 5)),
    IN_OUT_QUINT(t -> inOut(t, 5)),
    IN_SINE(t -> 1 - Math.cos(t * Math.PI / 2)),
    OUT_SINE(t -> Math.sin(t * Math.PI / 2)),
    IN_OUT_SINE(t -> -(Math.cos(Math.PI * t) - 1) / 2),
    /**
     * t == 0 is special-cased because the formula there gives 2^-10 rather than exactly 0.
     */
    IN_EXPO(t -> t == 0 ? 0 : Math.pow(2, 10 * t - 10)),
    /**
     * Likewise, at t=1 the formula would give 1 - 2^-10, so 1 is returned directly.
     */
    OUT_EXPO(t -> t == 1 ? 1 : 1 - Math.pow(2, -10 * t)),
    IN_OUT_EXPO(t -> t == 0 || t == 1 ? t : t < 0.5 ? Math.pow(2, 20 * t - 10) / 2 : (2 - Math.pow(2, -20 * t + 10)) / 2),
    IN_CIRC(t -> 1 - Math.sqrt(1 - t * t)),
    OUT_CIRC(t -> Math.sqrt(1 - (t - 1) * (t - 1))),
    IN_OUT_CIRC(t -> t < 0.5 ? (1 - Math.sqrt(1 - 4 * t * t)) / 2 : (Math.sqrt(1 - Math.pow(-2 * t + 2, 2)) + 1) / 2),
    IN_BOUNCE(t -> 1 - bounce(1 - t)),
    OUT_BOUNCE(Easing::bounce),
    IN_OUT_BOUNCE(t -> t < 0.5 ? (1 - bounce(1 - 2 * t)) / 2 : (1 + bounce(2 * t - 1)) / 2),
    /**
     * Dips below zero before rising. At t=0.5 it gives 2.70158*0.125 - 1.70158*0.25 ≈ -0.088, and
     * at t=1 it gives exactly 1.
     */
    IN_BACK(t -> 2.70158 * t * t * t - 1.70158 * t * t),
    OUT_BACK(t -> 1 + 2.70158 * Math.pow(t - 1, 3) + 1.70158 * Math.pow(t - 1, 2)),
    IN_OUT_BACK(t -> t < 0.5
            ? Math.pow(2 * t, 2) * (3.5949095 * 2 * t - 2.5949095) / 2
            : (Math.pow(2 * t - 2, 2) * (3.5949095 * (2 * t - 2) + 2.5949095) + 2) / 2),
    IN_ELASTIC(t -> t == 0 || t == 1 ? t : -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * (2 * Math.PI / 3))),
    OUT_ELASTIC(t -> t == 0 || t == 1 ? t : Math.pow(2, -10 * t) * Math.sin((t * 10 - 0.75) * (2 * Math.PI / 3)) + 1),
    IN_OUT_ELASTIC(t -> t == 0 || t == 1 ? t : t < 0.5
            ? -(Math.pow(2, 20 * t - 10) * Math.sin((20 * t - 11.125) * (2 * Math.PI / 4.5))) / 2
            : Math.pow(2, -20 * t + 10) * Math.sin((20 * t - 11.125) * (2 * Math.PI / 4.5)) / 2 + 1);

    private final DoubleUnaryOperator curve;

    Easing(DoubleUnaryOperator curve) {
        this.curve = curve;
    }

    /** The curve for a protocol ease type name; null or unknown gives {@link #LINEAR}. */
    public static Easing byName(String name) {
        if (name == null) return LINEAR;
        try {
            // Upper-casing with the root locale means "in_out_sine" finds IN_OUT_SINE whatever the
            // default locale is.
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return LINEAR;
        }
    }

    /** The eased progress; {@code t} is clamped to [0, 1]. */
    public double apply(double t) {
        // Progress past the end, such as 1.3, is clamped to 1, so the result is the curve's final
        // value.
        return curve.applyAsDouble(Math.clamp(t, 0.0, 1.0));
    }

    private static double inOut(double t, int power) {
        // The first half scales t^p by 2^(p-1) so it reaches 0.5 at the midpoint; for power 2,
        // 2*0.25 = 0.5. The second half mirrors it, giving 1 - 1/2 = 0.5 there, so the two halves
        // meet.
        return t < 0.5 ? Math.pow(2, power - 1) * Math.pow(t, power) : 1 - Math.pow(-2 * t + 2, power) / 2;
    }

    private static double bounce(double t) {
        // Four parabolic arcs. 7.5625 is 2.75 squared, so the first arc reaches 1 at t = 1/2.75.
        // Each later arc is centred on its own span and lifted to 0.75, 0.9375 and 0.984375. At
        // t=1 the last arc gives 7.5625*(0.125/2.75)^2 + 0.984375 = 1.
        if (t < 1 / 2.75) return 7.5625 * t * t;
        if (t < 2 / 2.75) return 7.5625 * (t -= 1.5 / 2.75) * t + 0.75;
        if (t < 2.5 / 2.75) return 7.5625 * (t -= 2.25 / 2.75) * t + 0.9375;
        return 7.5625 * (t -= 2.625 / 2.75) * t + 0.984375;
    }
}
