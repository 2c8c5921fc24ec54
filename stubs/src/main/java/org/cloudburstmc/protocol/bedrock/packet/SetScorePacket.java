// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.ScoreInfo;

public class SetScorePacket implements BedrockPacket {
    private Action action;
    private List<ScoreInfo> infos = new ArrayList<>();

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public List<ScoreInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<ScoreInfo> infos) {
        this.infos = infos;
    }

    public enum Action {
        SET, REMOVE
    }

    @Override
    public String toString() {
        return "SetScorePacket(action=" + action + ", infos=" + infos + ")";
    }
}
