// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.clock;

import java.util.*;

public class InitializeRegistryData {
    private final List<WorldClockData> clockData;

    public InitializeRegistryData(List<WorldClockData> clockData) {
        this.clockData = clockData;
    }

    public List<WorldClockData> getClockData() {
        return clockData;
    }
}
