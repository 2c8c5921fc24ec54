/*
 * Lazily builds one shared set of social services for the client. A single `XboxHttp` feeds
 * `Social`, and both `FriendService` and `RealmsService` sit on that and take the selected account
 * from `AccountManager`. The realms service pulls the friends list on demand. An account-change
 * listener resyncs both services on the client thread.
 */
package dev.talrorix.social.ui;

import dev.talrorix.account.AccountManager;
import dev.talrorix.social.FriendService;
import dev.talrorix.social.RealmsService;
import dev.talrorix.social.Social;
import dev.talrorix.social.XboxHttp;

import net.minecraft.client.Minecraft;

public final class SocialClient {

    private static SocialClient instance;

    private final Social social;
    private final FriendService friends;
    private final RealmsService realms;

    private SocialClient(final Minecraft minecraft) {
        // The language code is read through a supplier rather than fixed at construction.
        final XboxHttp http = new XboxHttp(() -> minecraft.options.languageCode);
        this.social = new Social(http, Social.newExecutor(), minecraft);
        this.friends = new FriendService(this.social, AccountManager::selected);
        // Supplied lazily, so the realms service sees the friends list as it is when it asks.
        this.realms = new RealmsService(this.social, AccountManager::selected,
            () -> this.friends.view().list());

        // On an account change, both services resync on the client thread.
        AccountManager.addListener(() -> minecraft.execute(() -> {
            this.friends.syncAccount();
            this.realms.syncAccount();
        }));
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SocialClient get() {
        if (instance == null) {
            instance = new SocialClient(Minecraft.getInstance());
        }
        return instance;
    }

    public Social social() {
        return this.social;
    }

    public FriendService friends() {
        return this.friends;
    }

    public RealmsService realms() {
        return this.realms;
    }
}
