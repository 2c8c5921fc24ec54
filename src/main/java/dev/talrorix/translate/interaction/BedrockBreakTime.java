package dev.talrorix.translate.interaction;

/**
 * Bedrock block-breaking arithmetic: damage dealt per tick and the ticks it takes to break a block.
 */
public final class BedrockBreakTime {

    private BedrockBreakTime() {
    }

    /** What one block costs to break, with everything the multipliers need. */
    public record Inputs(double hardness, double toolSpeed, boolean canHarvest,
                         int efficiency,
                         int haste, int conduitPower, int miningFatigue,
                         boolean underwater, boolean aquaAffinity, boolean airborne,
                         boolean flying) {
    }

    /** Tick count for a block that never breaks. */
    public static final int NEVER = Integer.MAX_VALUE;

    /** Progress at which the block is broken. */
    private static final double DONE = 1.0;

    /**
     * Damage dealt per tick: 0 for unbreakable blocks, infinite for hardness-zero blocks.
     */
    public static double damagePerTick(Inputs in) {
        // Negative hardness marks a block that cannot be broken at all. No damage means ticks()
        // returns NEVER.
        if (in.hardness() < 0.0) {
            // Unbreakable
            return 0;
        }
        // Zero hardness breaks at once. Infinite damage makes ticks() return 0, and it avoids
        // dividing by zero further down.
        if (in.hardness() == 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        // An effective tool only counts when it can harvest the block.
        double speed = in.toolSpeed() > 1.0 && in.canHarvest() ? in.toolSpeed() : 1.0;
        // Efficiency adds level squared plus one, but only on an effective, harvesting tool. For
        // example, speed 8 with Efficiency 3 gives 8 + 9 + 1 = 18.
        if (in.toolSpeed() > 1.0 && in.canHarvest() && in.efficiency() > 0) {
            speed += in.efficiency() * in.efficiency() + 1;
        }
        // The stronger of haste and conduit power applies.
        int positive = Math.max(in.haste(), in.conduitPower());
        if (positive > 0) {
            // Each level adds 20%, so level 2 multiplies speed by 1.4.
            speed *= 1.0 + 0.20 * positive;
        }
        if (in.miningFatigue() > 0) {
            // Each fatigue level multiplies speed by 0.3, so level 2 gives 0.09.
            speed *= Math.pow(0.3, in.miningFatigue());
        }
        if (in.underwater() && !in.aquaAffinity()) {
            speed /= 5.0;
        }
        if (in.airborne() && !in.flying()) {
            speed /= 5.0;
        }
        double damage = speed / in.hardness();
        // For example, a frame has hardness 0.25. By hand with harvest it takes 1 / 0.25 / 30 ≈
        // 0.133 per tick, which is 8 ticks.
        damage /= in.canHarvest() ? 30.0 : 100.0;
        // The effect levels also scale the damage itself.
        if (positive > 0) {
            // This is applied on top of the speed multiplier. Haste 2 gives 1.4 × 1.44 ≈ 2.02
            // overall.
            damage *= Math.pow(1.2, positive);
        }
        if (in.miningFatigue() > 0) {
            damage *= Math.pow(0.7, in.miningFatigue());
        }
        return damage;
    }

    /** Ticks to break the block described by {@code in}, or {@link #NEVER}. */
    public static int ticks(Inputs in) {
        return ticks(damagePerTick(in));
    }

    /** Ticks to break at {@code damagePerTick}: 0 for instant breaks, {@link #NEVER} for none. */
    public static int ticks(double damagePerTick) {
        // Any damage of at least one full progress per tick breaks in the same tick, including the
        // infinite hardness-zero case.
        if (damagePerTick >= DONE) {
            return 0;
        }
        // Zero, negative and NaN damage never break.
        if (!(damagePerTick > 0)) {
            return NEVER;
        }
        double waiting = Math.ceil(DONE / damagePerTick);
        // Counts too large for an int report NEVER rather than a clamped count.
        return waiting >= NEVER ? NEVER : (int) waiting;
    }

    /** The per-tick progress increment for {@code damagePerTick}. */
    public static double progressPerTick(double damagePerTick) {
        final int ticks = ticks(damagePerTick);
        if (ticks == 0) {
            return DONE;
        }
        if (ticks == NEVER) {
            return 0;
        }
        // Derived from the rounded tick count, so progress reaches DONE on exactly that tick. For
        // example, 8 ticks gives 0.125.
        return DONE / ticks;
    }
}
