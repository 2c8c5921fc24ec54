// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean realtime);

    final class Timer implements DeltaTracker {
        private final float msPerTick;
        private long lastMs;
        private float partialTick;

        public Timer(float ticksPerSecond, long currentMs) {
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.lastMs = currentMs;
        }

        public int advanceTime(long currentMs, boolean advanceGameTime) {
            partialTick += (currentMs - lastMs) / msPerTick;
            lastMs = currentMs;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return advanceGameTime ? ticks : 0;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean realtime) {
            // The flag is ignored and the running partial tick is always returned; the client
            // gives a held value here when game time is not advancing.
            return partialTick;
        }
    }
}
