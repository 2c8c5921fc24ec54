package dev.talrorix.ui.server;

import dev.talrorix.bedrock.BedrockPinger;

/** Access to the LAN list's Bedrock entries. */
public interface BedrockLanList {

    /** Adds or refreshes one Bedrock advertisement. */
    void talrorix$offerBedrock(BedrockPinger.PingResult advertisement);

    /** Removes entries not refreshed within {@code maxAgeMs}. */
    boolean talrorix$expireBedrock(long maxAgeMs);
}
