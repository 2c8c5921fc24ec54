// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

public class ClientboundMusicPlaybackFailurePacket implements BedrockPacket {
    private List<String> failures = new ArrayList<>();

    public List<String> getFailures() {
        return failures;
    }

    public void setFailures(List<String> failures) {
        this.failures = failures;
    }

    @Override
    public String toString() {
        return "ClientboundMusicPlaybackFailurePacket(failures=" + failures + ")";
    }
}
