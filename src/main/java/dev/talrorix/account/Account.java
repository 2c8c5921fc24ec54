package dev.talrorix.account;

import java.util.UUID;

/**
 * A signed-in player: a display name, a uuid, an xuid, and whether the account is offline.
 */
public interface Account {

    String displayName();

    UUID uuid();

    /**
     * A string, not a number.
     */
    String xuid();

    /** True for an offline account. */
    boolean isOffline();
}
