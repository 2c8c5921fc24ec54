package dev.talrorix.translate.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

/**
 * Per-session bidirectional map between Bedrock unique/runtime entity ids, Java entity ids, and UUIDs.
 * Java entity ids are allocated by Talrorix; the local player is {@link #LOCAL_PLAYER_JAVA_ID}.
 */
public final class EntityTracker {

    /** The Java entity id reserved for the local player. */
    public static final int LOCAL_PLAYER_JAVA_ID = 1;

    /**
     * Three indexes over the same entries; byJava is the one size(), all() and the full scans read
     * from.
     */
    private final Long2ObjectMap<TrackedEntity> byUnique = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<TrackedEntity> byRuntime = new Long2ObjectOpenHashMap<>();
    private final Int2ObjectMap<TrackedEntity> byJava = new Int2ObjectOpenHashMap<>();
    /**
     * Starts at 2 because 1 is reserved for the local player. allocateJavaId and add share this
     * counter, and clearExceptLocal never resets it, so Java ids are not handed out twice.
     */
    private int nextJavaId = 2;
    private TrackedEntity local;

    /** Resolve a runtime id to the Java entity id, or {@code -1} if untracked. */
    public int javaId(long runtimeEntityId) {
        TrackedEntity e = byRuntime.get(runtimeEntityId);
        return e == null ? -1 : e.javaId;
    }

    /** Resolve a Java entity id to the runtime id, or {@code -1} if untracked. */
    public long runtimeId(int javaEntityId) {
        TrackedEntity e = byJava.get(javaEntityId);
        return e == null ? -1 : e.runtimeId;
    }

    /** Resolve a Java entity id to the unique id, or {@code -1}. */
    public long uniqueId(int javaEntityId) {
        TrackedEntity e = byJava.get(javaEntityId);
        return e == null ? -1 : e.uniqueId;
    }

    /** Resolve a unique id to its Java entity id, or {@code -1}. */
    public int javaIdByUniqueId(long uniqueEntityId) {
        TrackedEntity e = byUnique.get(uniqueEntityId);
        return e == null ? -1 : e.javaId;
    }

    /** Allocate the next Java entity id. */
    public int allocateJavaId() {
        return nextJavaId++;
    }

    /** The tracked entity for a runtime id, or {@code null}. */
    public TrackedEntity byRuntimeId(long runtimeEntityId) {
        return byRuntime.get(runtimeEntityId);
    }

    /** The tracked entity for a unique id, or {@code null}. */
    public TrackedEntity byUniqueId(long uniqueEntityId) {
        return byUnique.get(uniqueEntityId);
    }

    /** The tracked entity for a Java entity id, or {@code null}. */
    public TrackedEntity byJavaId(int javaEntityId) {
        return byJava.get(javaEntityId);
    }

    /** The Java-side spawn UUID for a Java entity id, or {@code null}. */
    public UUID uuid(int javaEntityId) {
        TrackedEntity e = byJava.get(javaEntityId);
        return e == null ? null : e.uuid;
    }

    /** The Bedrock entity identifier for a Java id (e.g. {@code minecraft:cow}), or {@code null}. */
    public String bedrockIdentifier(int javaEntityId) {
        TrackedEntity e = byJava.get(javaEntityId);
        return e == null ? null : e.identifier;
    }

    /**
     * A view of the entity's Bedrock state at {@code tick}.
     * {@code null} when untracked or local.
     */
    public BedrockView bedrockView(int javaEntityId, long tick) {
        TrackedEntity e = byJava.get(javaEntityId);
        // The local player never gets a view, even when its Java id is tracked.
        return (e == null || e == local) ? null : BedrockView.of(e, tick);
    }

    /** The remote player tracked under a Java profile UUID, or {@code null}. */
    public TrackedEntity remotePlayer(UUID javaUuid) {
        // Linear scan over every tracked entity; the first non-local player whose UUID matches
        // wins.
        for (TrackedEntity e : byJava.values()) {
            if (e != local && e.isPlayer() && e.uuid.equals(javaUuid)) {
                return e;
            }
        }
        return null;
    }

    /** The tracked local player, or {@code null} before it is installed. */
    public TrackedEntity localPlayer() {
        return local;
    }

    /** True when {@code runtimeEntityId} refers to the local player. */
    public boolean isLocalRuntimeId(long runtimeEntityId) {
        return local != null && local.runtimeId == runtimeEntityId;
    }

    /** Replace any previous local-player entry with a fresh one. */
    public TrackedEntity initLocalPlayer(long uniqueId, long runtimeId, UUID java) {
        // Drop the old local entry's keys first so its previous unique and runtime ids stop
        // resolving once the new ids differ.
        if (local != null) {
            byUnique.remove(local.uniqueId);
            byRuntime.remove(local.runtimeId);
            byJava.remove(local.javaId);
        }
        // Always Java id 1, whatever the previous entry had; index overwrites any entry already
        // stored under these ids.
        local = new TrackedEntity(uniqueId, runtimeId, LOCAL_PLAYER_JAVA_ID, java, "minecraft:player", EntityTypes.PLAYER, true);
        index(local);
        return local;
    }

    /** Add a tracked entity. */
    public TrackedEntity add(long uniqueId, long runtimeId, UUID java, String identifier, EntityType<?> type) {
        TrackedEntity e = new TrackedEntity(uniqueId, runtimeId, nextJavaId++, java, identifier, type, false);
        byUnique.put(uniqueId, e);
        // putIfAbsent: if another entity already holds this runtime id, that one keeps it and the
        // new entity is reachable only by unique and Java id.
        byRuntime.putIfAbsent(runtimeId, e);
        byJava.put(e.javaId, e);
        return e;
    }

    private void index(TrackedEntity e) {
        byUnique.put(e.uniqueId, e);
        byRuntime.put(e.runtimeId, e);
        byJava.put(e.javaId, e);
    }

    /** Drop a tracked entity, unless it is the local player. */
    public void remove(TrackedEntity e) {
        // The local entry is only replaced through initLocalPlayer.
        if (e == local) return;
        // Identity checks: only remove index entries that still point at e, so an entity that
        // later took the same unique or runtime id stays resolvable.
        if (byUnique.get(e.uniqueId) == e) byUnique.remove(e.uniqueId);
        if (byRuntime.get(e.runtimeId) == e) byRuntime.remove(e.runtimeId);
        byJava.remove(e.javaId);
    }

    /**
     * Wipe the non-local entries wholesale and return them. The local player
     * remains installed with its existing javaId, detached from any vehicle
     * and passengers.
     */
    public List<TrackedEntity> clearExceptLocal() {
        List<TrackedEntity> removed = new ArrayList<>();
        // Collect before clearing, since the values view empties with the map.
        for (TrackedEntity e : byJava.values()) {
            if (e != local) removed.add(e);
        }
        byUnique.clear();
        byRuntime.clear();
        byJava.clear();
        if (local != null) {
            // The wholesale clear dropped the local entry too, so put it back under its existing
            // ids.
            index(local);
            local.passengers.clear();
            // Long.MIN_VALUE marks "no vehicle".
            local.vehicle = TrackedEntity.NONE;
        }
        return removed;
    }

    public Collection<TrackedEntity> all() {
        // A live view of the map, not a copy; adding or removing entities while iterating it is
        // not supported.
        return byJava.values();
    }

    public int size() {
        return byJava.size();
    }
}
