package dev.talrorix.bridge;

import net.minecraft.network.Connection;

/**
 * Implemented onto {@link net.minecraft.network.Connection} to mark the in-memory connections Talrorix
 * builds.
 */
public interface TalrorixConnection {
    /** Whether this connection is an Talrorix in-memory (Bedrock bridge) connection. */
    boolean talrorix$isBridged();

    /** Marks this connection as bridged or not. */
    void talrorix$setBridged(boolean bridged);

    /** Null-safe: {@code false} for a connection that is not bridged or an absent one. */
    static boolean isBridged(Connection connection) {
        // A null connection fails the instanceof test, so it yields false with no separate null
        // check.
        return connection instanceof TalrorixConnection flagged && flagged.talrorix$isBridged();
    }
}
