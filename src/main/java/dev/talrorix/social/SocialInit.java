package dev.talrorix.social;

import dev.talrorix.social.ui.FriendsTab;

/** Where the social layer attaches to the mod: it registers the {@link FriendsTab}. */
public final class SocialInit {

    private SocialInit() {
    }

    /**
     * Registering the tab is the only step taken here.
     */
    public static void init() {
        FriendsTab.register();
    }
}
