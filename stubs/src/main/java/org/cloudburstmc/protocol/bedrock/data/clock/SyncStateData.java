// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.clock;

import java.util.*;

public class SyncStateData {
    private final List<SyncWorldClockStateData> clockData;

    public SyncStateData(List<SyncWorldClockStateData> clockData) {
        this.clockData = clockData;
    }

    public List<SyncWorldClockStateData> getClockData() {
        return clockData;
    }
}
