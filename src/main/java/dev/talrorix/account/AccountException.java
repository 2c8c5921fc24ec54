package dev.talrorix.account;

import java.io.IOException;

/**
 * A sign-in or refresh failure carrying a translation key for the screen, the English text for
 * the log, and an optional help link.
 */
public final class AccountException extends IOException {

    private final String translationKey;
    private final String english;
    private final String helpUrl;
    private final boolean needsSignIn;

    /**
     * An IOException, so callers already handling I/O failures catch this too.
     */
    public AccountException(String translationKey, String english, String helpUrl, boolean needsSignIn,
                            Throwable cause) {
        // The English text, not the key, is the exception message, so getMessage and logs read in
        // English.
        super(english, cause);
        this.translationKey = translationKey;
        this.english = english;
        this.helpUrl = helpUrl;
        this.needsSignIn = needsSignIn;
    }

    /** The language key to show. */
    public String translationKey() {
        return translationKey;
    }

    /** The same message in English, for the log. */
    public String english() {
        return english;
    }

    /** A support page covering this failure. */
    public String helpUrl() {
        return helpUrl;
    }

    /** True when the player has to sign in again. */
    public boolean needsSignIn() {
        return needsSignIn;
    }
}
