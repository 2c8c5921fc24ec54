// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class SetPlayerGameTypePacket implements BedrockPacket {
    private int gamemode;

    public int getGamemode() {
        return gamemode;
    }

    public void setGamemode(int gamemode) {
        this.gamemode = gamemode;
    }

    @Override
    public String toString() {
        return "SetPlayerGameTypePacket(gamemode=" + gamemode + ")";
    }
}
