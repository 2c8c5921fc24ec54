package dev.talrorix.translate.item;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import org.cloudburstmc.protocol.bedrock.packet.MapInfoRequestPacket;

/**
 * Java map ids, which are small and sequential, beside Bedrock's 64-bit unique ids.
 *
 * <p>A Bedrock map seen for the first time gets the next Java id, and its info is requested from
 * the server.
 */
public final class MapIds {

    private final Long2IntMap toJava = new Long2IntOpenHashMap();
    private final Int2LongMap toBedrock = new Int2LongOpenHashMap();
    /**
     * Ids start at 1 and only grow, so no id is handed out twice.
     */
    private int next = 1;

    /** The Java id for a Bedrock map, assigned and requested when not seen before. */
    public int javaId(TalrorixSession session, long bedrockId) {
        // The -1 marker cannot collide, because assigned ids are 1 or more.
        int id = toJava.getOrDefault(bedrockId, -1);
        if (id >= 0) {
            return id;
        }
        id = next++;
        toJava.put(bedrockId, id);
        toBedrock.put(id, bedrockId);
        // The id is recorded even for a closed or null session; only the info request is skipped.
        if (session != null && !session.isClosed()) {
            MapInfoRequestPacket request = new MapInfoRequestPacket();
            request.setUniqueMapId(bedrockId);
            session.sendBedrock(request);
            DebugStats.inc("inventory.mapRequests");
        }
        return id;
    }

    /** The Java id for a Bedrock map already known, or -1. */
    public int knownJavaId(long bedrockId) {
        return toJava.getOrDefault(bedrockId, -1);
    }

    /**
     * The Bedrock id for a Java map id.
     *
     * <p>An id the pair knows is mapped back; otherwise the Java id is taken as it came.
     */
    public long bedrockId(int javaId) {
        // The containsKey check keeps an unknown id from reading as 0. An unknown 7 comes back as
        // 7L.
        return toBedrock.containsKey(javaId) ? toBedrock.get(javaId) : javaId;
    }
}
