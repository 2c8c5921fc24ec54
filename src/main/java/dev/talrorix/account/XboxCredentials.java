package dev.talrorix.account;

import dev.talrorix.bedrock.transport.ServiceEndpoints;

import java.util.Set;

/**
 * The credentials the Xbox Live client needs from an account: the Xbox account identity, authorization headers, and
 * their cache invalidations.
 *
 * <p>{@link MicrosoftAccount} supplies them from its own auth manager. In dev mode {@link DevXboxCredentials} stands
 * in for every account.
 */
public interface XboxCredentials {

    String xuid();

    String gamertag();

    /** The Xbox Live authorization header. */
    String xboxLiveAuthorization() throws AccountException;

    /** The authorization header for the Minecraft services. */
    String minecraftServicesAuthorization() throws AccountException;

    /** Force the next {@link #xboxLiveAuthorization()} to mint a fresh token. */
    void invalidateXboxLive();

    /** Force the next {@link #minecraftServicesAuthorization()} to negotiate a fresh token. */
    default void invalidateMinecraftServices() {
        // Nothing cached by default.
    }

    /** The authorization header for Realms; accounts without one refuse. */
    default String realmsAuthorization() throws AccountException {
        // Thrown on every call; only credentials that override this, such as MicrosoftAccount,
        // reach Realms.
        throw new AccountException("talrorix.account.error.no_realms", "This account can't use Realms.", null, false, null);
    }

    /** Drop the cached Realms token so the next {@link #realmsAuthorization()} negotiates a fresh one. */
    default void invalidateRealms() {
        // Nothing cached by default.
    }

    /** {@code true} when these credentials can only ever fail (dev routing). */
    default boolean devOnly() {
        return false;
    }

    /** The Xbox account privileges from the XBL token's {@code prv} claim; empty by default. */
    default Set<Integer> privileges() {
        return Set.of();
    }

    static XboxCredentials of(final Account account) {
        // Dev routing wins over the account.
        if (ServiceEndpoints.dev()) return DevXboxCredentials.INSTANCE;
        // Any other account, such as an OfflineAccount, yields null, so callers must handle a
        // missing credential.
        return account instanceof MicrosoftAccount microsoft ? microsoft : null;
    }
}
