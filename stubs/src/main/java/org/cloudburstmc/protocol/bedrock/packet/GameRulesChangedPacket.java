// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.GameRuleData;

/**
 * Packets compare by identity here, unlike the library class, which compares fields.
 */
public class GameRulesChangedPacket implements BedrockPacket {
    private List<GameRuleData<?>> gameRules = new ArrayList<>();

    public List<GameRuleData<?>> getGameRules() {
        return gameRules;
    }

    public void setGameRules(List<GameRuleData<?>> gameRules) {
        this.gameRules = gameRules;
    }

    @Override
    public String toString() {
        return "GameRulesChangedPacket(gameRules=" + gameRules + ")";
    }
}
