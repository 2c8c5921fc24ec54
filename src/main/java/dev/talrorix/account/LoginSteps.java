package dev.talrorix.account;

import net.raphimc.minecraftauth.bedrock.model.MinecraftMultiplayerToken;
import net.raphimc.minecraftauth.bedrock.model.MinecraftSession;
import net.raphimc.minecraftauth.msa.model.MsaToken;
import net.raphimc.minecraftauth.playfab.model.PlayFabToken;
import net.raphimc.minecraftauth.xbl.model.XblDeviceToken;
import net.raphimc.minecraftauth.xbl.model.XblTitleToken;
import net.raphimc.minecraftauth.xbl.model.XblUserToken;
import net.raphimc.minecraftauth.xbl.model.XblXstsToken;

/**
 * The {@link AccountManager.LoginStep}s Talrorix reports while signing in.
 *
 * <p>Steps reached inside the auth library are recognised by the token that step produced (see
 * {@link #forToken(Object)}).
 *
 * <p>Every step carries a translation key and an English fallback label.
 */
public final class LoginSteps {
    /** Waiting on Microsoft for a device code to show the user. */
    public static final AccountManager.LoginStep REQUESTING_CODE = step("requesting_code", "Requesting a sign-in code...");

    /** Waiting on the user to type that code somewhere else. */
    public static final AccountManager.LoginStep WAITING_FOR_USER = step("waiting", "Waiting for you to sign in...");

    /** A dropped connection while waiting is being waited out, not shown to the player as a failure. */
    public static final AccountManager.LoginStep RETRYING = step("retrying", "Connection to Microsoft lost, still waiting...");

    /**
     * Translation keys are the prefix plus the key, e.g. "talrorix.account.step.microsoft". The
     * English label is the fallback text.
     */
    public static final AccountManager.LoginStep MICROSOFT = step("microsoft", "Signed in to Microsoft");
    public static final AccountManager.LoginStep XBOX_DEVICE = step("xbox_device", "Xbox Live accepted this device");
    public static final AccountManager.LoginStep XBOX_USER = step("xbox_user", "Signed in to Xbox Live");
    public static final AccountManager.LoginStep XBOX_AUTHORIZED = step("xbox_authorized", "Xbox Live authorized Minecraft");
    public static final AccountManager.LoginStep PLAYFAB = step("playfab", "Signed in to PlayFab");
    public static final AccountManager.LoginStep MINECRAFT_SESSION = step("minecraft_session", "Started a Minecraft session");
    public static final AccountManager.LoginStep MULTIPLAYER = step("multiplayer", "Got a Minecraft multiplayer token");
    public static final AccountManager.LoginStep PROFILE = step("profile", "Loaded your Xbox profile");

    /** The sign-in has finished. */
    public static final AccountManager.LoginStep DONE = step("done", "Signed in");

    private LoginSteps() {
    }

    /** The step announcing {@code token}, or {@code null} for a token we do not recognise. */
    public static AccountManager.LoginStep forToken(Object token) {
        // A user token and a title token both report XBOX_USER, so one step can be announced twice
        // in a sign-in.
        if (token instanceof MsaToken) {
            return MICROSOFT;
        } else if (token instanceof XblDeviceToken) {
            return XBOX_DEVICE;
        } else if (token instanceof XblUserToken || token instanceof XblTitleToken) {
            return XBOX_USER;
        } else if (token instanceof XblXstsToken) {
            return XBOX_AUTHORIZED;
        } else if (token instanceof PlayFabToken) {
            return PLAYFAB;
        } else if (token instanceof MinecraftSession) {
            return MINECRAFT_SESSION;
        } else if (token instanceof MinecraftMultiplayerToken) {
            return MULTIPLAYER;
        }
        // Also reached for a null token, since instanceof is false on null. Callers must expect no
        // step for tokens not listed here.
        return null;
    }

    /**
     * Every step goes through here, so all keys share the "talrorix.account.step." prefix.
     */
    private static AccountManager.LoginStep step(String key, String english) {
        return new AccountManager.LoginStep("talrorix.account.step." + key, english);
    }
}
