// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.signaling;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** The binary server data of a NetherNet LAN discovery answer. */
public final class ServerData {
    private ServerData() {
    }

    /** version byte, server and level names (byte length + UTF-8), then game type, players and max players (int LE). */
    public static PongData decode(ByteBuf buf) {
        if (!buf.isReadable()) {
            return null;
        }
        buf.readUnsignedByte();
        String serverName = buf.readCharSequence(buf.readUnsignedByte(), StandardCharsets.UTF_8).toString();
        String levelName = buf.readCharSequence(buf.readUnsignedByte(), StandardCharsets.UTF_8).toString();
        int gameType = buf.readIntLE();
        int players = buf.readIntLE();
        int maxPlayers = buf.readIntLE();
        return new PongData(serverName, levelName, PongData.DEFAULT.protocol(), PongData.DEFAULT.version(), players,
                maxPlayers, gameType);
    }
}
