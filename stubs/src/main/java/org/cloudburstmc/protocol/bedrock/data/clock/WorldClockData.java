// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.clock;

public class WorldClockData {
    private final long id;
    private final String name;
    private final int time;
    private final boolean paused;

    public WorldClockData(long id, String name, int time, boolean paused) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.paused = paused;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTime() {
        return time;
    }

    public boolean isPaused() {
        return paused;
    }
}
