/*
 * Computes, on each motor tick, which chunk sections around the player's feet the world still
 * reports as pending, and sends that set to the motor as placeholders whenever it changes. The
 * session overload wraps WorldState in a Sections view, and the three-argument overload does the
 * work, so any Sections view can be passed in. Counters in MovementSession.pendingChecks persist
 * across ticks and let a section be held for at most LIMIT consecutive in-range pending checks.
 * The previous set stays in movement.placeholders, so an unchanged set sends nothing.
 */
package dev.talrorix.translate.movement;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.world.WorldState;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;

/**
 * Decides which world sections around the player are still pending and should be
 * sent to the motor as placeholders.
 */
final class WorldHolds {
    static final int LIMIT = 200;
    private static final float AROUND = 1.5f;
    private static final float BELOW = 5.0f;
    private static final float ABOVE = 3.0f;

    /**
     * pending takes block coordinates; sent defaults to true, so a view only has to implement
     * pending.
     */
    interface Sections {
        boolean pending(int x, int y, int z);

        default boolean sent(int chunkX, int chunkZ) {
            return true;
        }
    }

    private WorldHolds() {
    }

    static void check(TalrorixSession session, MotorTickPayload tick) {
        WorldState world = session.state(WorldState.class);
        check(session, tick, new Sections() {
            @Override
            public boolean pending(int x, int y, int z) {
                return world.isSectionPending(x, y, z);
            }

            @Override
            public boolean sent(int chunkX, int chunkZ) {
                return world.isColumnSent(chunkX, chunkZ);
            }
        });
    }

    static void check(TalrorixSession session, MotorTickPayload tick, Sections world) {
        MovementSession movement = session.state(MovementSession.class);
        LongSet now = new LongOpenHashSet();
        LongSet seen = new LongOpenHashSet();

        // A negative vehicle id means the player is not riding. While riding, nothing is scanned,
        // so every counter is cleared and any held placeholders are released.
        if (tick.vehicleJavaId() < 0) {
            float feet = tick.y() - MovementModule.EYE_OFFSET;
            // Example: x=31.2 gives floor(29.7)>>4=1 and floor(32.7)>>4=2, so columns 1..2. Feet
            // at y=64.0 give floor(59)>>4=3 and floor(67)>>4=4. The shift floors negatives too.
            int minX = Mth.floor(tick.x() - AROUND) >> 4;
            int maxX = Mth.floor(tick.x() + AROUND) >> 4;
            int minZ = Mth.floor(tick.z() - AROUND) >> 4;
            int maxZ = Mth.floor(tick.z() + AROUND) >> 4;
            int minY = Mth.floor(feet - BELOW) >> 4;
            int maxY = Mth.floor(feet + ABOVE) >> 4;

            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    // Only columns that have already been sent can hold pending sections.
                    if (!world.sent(cx, cz)) continue;
                    for (int sy = minY; sy <= maxY; sy++) {
                        // Section indices are shifted back to the section's minimum block corner.
                        if (!world.pending(cx << 4, sy << 4, cz << 4)) continue;
                        long key = SectionPos.asLong(cx, sy, cz);
                        seen.add(key);
                        // addTo returns the previous count, so a first sighting yields 1.
                        int checks = movement.pendingChecks.addTo(key, 1) + 1;
                        if (checks <= LIMIT) {
                            now.add(key);
                        } else if (checks == LIMIT + 1) {
                            // Stop holding a section that stays pending too long; count it once.
                            DebugStats.inc("movement.worldHoldTimeouts");
                        }
                    }
                }
            }
        }

        // Drop counters for sections that are no longer pending or no longer in range.
        movement.pendingChecks.keySet().retainAll(seen);
        if (now.equals(movement.placeholders)) return;
        // Only the transition from none to some, or from some to none, is counted.
        if (movement.placeholders.isEmpty()) {
            DebugStats.inc("movement.worldHolds");
        } else if (now.isEmpty()) {
            DebugStats.inc("movement.worldReleases");
        }
        movement.placeholders = now;
        // Sorting makes the event independent of hash iteration order.
        long[] sections = now.toLongArray();
        java.util.Arrays.sort(sections);
        DebugStats.note("movement.placeholderSections", Integer.toString(sections.length));
        MovementModule.sendNow(session, new MotorEvent.Placeholders(sections));
    }
}
