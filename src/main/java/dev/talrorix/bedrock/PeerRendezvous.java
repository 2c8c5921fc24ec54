package dev.talrorix.bedrock;

import dev.talrorix.account.Account;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Turns an account into a peer target to connect to.
 */
public interface PeerRendezvous {
    /** Which kind of peer this rendezvous reaches; used to pick matching disconnect keys. */
    enum Kind { FRIEND_WORLD, REALM }

    /**
     * Realm implementations must override this; otherwise forPeer keeps friend-world wording for
     * their failures.
     */
    default Kind kind() {
        return Kind.FRIEND_WORLD;
    }

    /**
     * Resolves a target for the account, reporting connect stages as it goes.
     */
    PeerTarget resolve(Account account, Consumer<ConnectStage> progress) throws IOException;

    /** Releases this rendezvous. */
    void release();
}
