/*
 * Pairs two events that can arrive in either order, the local player being hurt and a
 * SetLastHurtBy naming the attacker's actor type, to tell the Java client which tracked entities
 * could have hit it. Each side records a System.nanoTime stamp in LocalPlayerState, and whichever
 * arrives second within the window sends the direction payload. A hurt with nothing to pair plays
 * a plain hurt animation at once, and a later SetLastHurtBy adds the direction without a fallback
 * tilt.
 */
package dev.talrorix.translate.player;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntitySpawns;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.TrackedEntity;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;

import org.cloudburstmc.protocol.bedrock.packet.SetLastHurtByPacket;

public final class HurtDirection {

    /**
     * 150 ms in nanoseconds; a stamp of 0 means nothing is pending.
     */
    static final long PAIR_WINDOW_NANOS = 150_000_000L;

    private HurtDirection() {
    }

    // Pairs the local hurt with a recent SetLastHurtBy to send a direction; when no direction can be
    // sent, a plain hurt animation is sent instead.
    public static void onLocalHurt(TalrorixSession session) {
        LocalPlayerState s = session.state(LocalPlayerState.class);
        long now = System.nanoTime();
        if (s.lastHurtByNanos != 0L && now - s.lastHurtByNanos <= PAIR_WINDOW_NANOS) {
            // Cleared on use, so one SetLastHurtBy pairs with at most one hurt.
            s.lastHurtByNanos = 0L;
            // fallbackTilt is true because no plain animation was sent on this path; if no
            // candidates are found, control falls through to the plain animation.
            if (sendDirection(session, s.lastHurtByType, true)) {
                return;
            }
        }
        session.sendJava(new ClientboundHurtAnimationPacket(EntityTracker.LOCAL_PLAYER_JAVA_ID, 0f));
        s.unpairedHurtNanos = now;
    }

    public static void onSetLastHurtBy(TalrorixSession session, SetLastHurtByPacket packet) {
        DebugStats.inc("player.lastHurtBy");
        LocalPlayerState s = session.state(LocalPlayerState.class);
        s.lastHurtByType = packet.getEntityTypeId();
        long now = System.nanoTime();
        if (s.unpairedHurtNanos != 0L && now - s.unpairedHurtNanos <= PAIR_WINDOW_NANOS) {
            s.unpairedHurtNanos = 0L;
            s.lastHurtByNanos = 0L;
            // fallbackTilt is false because the plain hurt animation already played for this hurt.
            sendDirection(session, s.lastHurtByType, false);
        } else {
            s.lastHurtByNanos = now;
        }
    }

    /**
     * Returns false when the actor type has no identifier or nothing matches. A player attacker
     * matches every tracked player, other types need an exact identifier; local and unspawned
     * entities are skipped, and the client picks among all candidates.
     */
    private static boolean sendDirection(TalrorixSession session, int actorType, boolean fallbackTilt) {
        String identifier = EntitySpawns.identifierForActorType(session, actorType);
        if (identifier == null) {
            DebugStats.inc("player.lastHurtBy.unknownType");
            return false;
        }
        boolean player = identifier.equals("minecraft:player");
        IntArrayList candidates = new IntArrayList();
        for (TrackedEntity e : session.state(EntityTracker.class).all()) {
            if (e.local || !e.spawned) {
                continue;
            }
            if (player ? e.isPlayer() : identifier.equals(e.identifier)) {
                candidates.add(e.javaId);
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }
        session.sendJava(new ClientboundCustomPayloadPacket(new LocalHurtPayload(candidates.toIntArray(), fallbackTilt)));
        DebugStats.inc("player.hurtDirection");
        return true;
    }
}
