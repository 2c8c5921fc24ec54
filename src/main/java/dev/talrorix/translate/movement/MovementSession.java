package dev.talrorix.translate.movement;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;

/** Per-session movement adapter state. */
public final class MovementSession {

    /**
     * First id issued to Java teleports, and the value issueTeleportId wraps back to.
     */
    public static final int TELEPORT_ID_BASE = 1297481728;

    /**
     * -1 means StartGame has not been seen. self() and abilities() rely on this.
     */
    long runtimeId = -1;
    long uniqueId = -1;
    /** Latest unconsumed tick payload. */
    MotorTickPayload pending;
    /** Newest tick sent upstream; read back by the late-correction diagnostics. */
    long lastSentTick;
    long sentInputs;
    int nextTeleportId = TELEPORT_ID_BASE;
    /** Teleport ids issued to Java and not yet accepted. */
    final IntSet teleportIds = new IntOpenHashSet();
    /** Client input lock bits from the server. */
    int inputLocks;
    boolean serverAuthoritativeBlockBreaking;
    /** Recent tick-stamped server events, for diagnostics. */
    final ArrayDeque<String> recentStamped = new ArrayDeque<>();

    /** Client input-period fit. */
    final InputCadence cadence = new InputCadence();
    /** Observed input delay ceiling, milliseconds. */
    long maxInputDelayMs;
    long lateInputs;
    LongSet placeholders = new LongOpenHashSet();
    final Long2IntOpenHashMap pendingChecks = new Long2IntOpenHashMap();

    public long runtimeId() {
        return runtimeId;
    }

    public long uniqueId() {
        return uniqueId;
    }

    public long lastSentTick() {
        return lastSentTick;
    }

    public boolean serverAuthoritativeBlockBreaking() {
        return serverAuthoritativeBlockBreaking;
    }

    public int inputLocks() {
        return inputLocks;
    }

    public long sentInputs() {
        return sentInputs;
    }

    int issueTeleportId() {
        // The counter resets when it reaches Integer.MAX_VALUE, so the highest id issued is
        // MAX_VALUE - 1. Each id is recorded so acceptTeleport swallows exactly one acceptance of
        // it.
        int id = nextTeleportId++;
        if (nextTeleportId == Integer.MAX_VALUE) {
            nextTeleportId = TELEPORT_ID_BASE; // wrap back to the base
        }
        teleportIds.add(id);
        return id;
    }
}
