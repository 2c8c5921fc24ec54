// Stand-in for the CloudburstMC netty transports (not served here): only what the mod uses.
package org.cloudburstmc.netty.channel.nethernet.signaling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** A NetherNet server's status: what a discovery answer or a join probe reports. */
public record PongData(String serverName, String levelName, int protocol, String version, int playerCount,
                       int maxPlayerCount, int gameType) {
    public static final PongData DEFAULT = new PongData("", "", 0, "0.0.0", 0, 0, 0);

    public static PongData fromJson(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        return new PongData(str(o, "serverName", DEFAULT.serverName), str(o, "levelName", DEFAULT.levelName),
                num(o, "protocol", DEFAULT.protocol), str(o, "version", DEFAULT.version),
                num(o, "playerCount", DEFAULT.playerCount), num(o, "maxPlayerCount", DEFAULT.maxPlayerCount),
                num(o, "gameType", DEFAULT.gameType));
    }

    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    private static int num(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : fallback;
    }
}
