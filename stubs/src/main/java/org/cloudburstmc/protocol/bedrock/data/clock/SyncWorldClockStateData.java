// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.clock;

public class SyncWorldClockStateData {
    private final long clockId;
    private final int time;
    private final boolean paused;

    public SyncWorldClockStateData(long clockId, int time, boolean paused) {
        this.clockId = clockId;
        this.time = time;
        this.paused = paused;
    }

    public long getClockId() {
        return clockId;
    }

    public int getTime() {
        return time;
    }

    public boolean isPaused() {
        return paused;
    }
}
