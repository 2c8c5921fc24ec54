package dev.talrorix.translate.entity;

import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.player.PlayerRegistry;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Java-side UUID for spawned entities.
 */
public final class EntityUuids {

    private EntityUuids() {
    }

    /**
     * A deterministic name-based UUID derived from the Bedrock unique id.
     */
    public static UUID forUnique(long uniqueId) {
        // Name-based MD5 UUID, so the same unique id always yields the same UUID, e.g. id -5
        // hashes the text "talrorix:entity:-5".
        return UUID.nameUUIDFromBytes(("talrorix:entity:" + uniqueId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pick the Java UUID a spawn should use: an already-tracked entry's UUID,
     * else a player UUID known to the {@link PlayerRegistry}, else the
     * deterministic fallback.
     */
    public static UUID resolve(TalrorixSession session, long uniqueId) {
        TrackedEntity existing = session.state(EntityTracker.class).byUniqueId(uniqueId);
        // An existing entry wins so a respawn keeps the UUID the client already knows.
        if (existing != null) {
            return existing.uuid;
        }
        UUID learned = session.state(PlayerRegistry.class).javaUuidForUnique(uniqueId);
        return learned != null ? learned : forUnique(uniqueId);
    }

}
