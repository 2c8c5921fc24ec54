package dev.talrorix.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.login.BedrockJwt;
import dev.talrorix.bedrock.login.LoginIdentity;
import dev.talrorix.bedrock.transport.ServiceEndpoints;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.social.PeopleHub;
import dev.talrorix.social.RealmsList;
import dev.talrorix.social.Social;
import dev.talrorix.social.ui.SocialClient;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.lenni0451.commons.httpclient.HttpClient;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.bedrock.model.MinecraftMultiplayerToken;
import net.raphimc.minecraftauth.bedrock.model.MinecraftSession;
import net.raphimc.minecraftauth.msa.model.MsaToken;
import net.raphimc.minecraftauth.util.Expirable;
import net.raphimc.minecraftauth.util.holder.Holder;
import net.raphimc.minecraftauth.util.holder.listener.BasicChangeListener;
import net.raphimc.minecraftauth.util.holder.listener.ChangeListener;
import net.raphimc.minecraftauth.xbl.data.XblConstants;
import net.raphimc.minecraftauth.xbl.model.XblXstsToken;
import net.raphimc.minecraftauth.xbl.request.XblXstsAuthorizeRequest;

import org.cloudburstmc.protocol.bedrock.data.auth.AuthType;

/**
 * A Microsoft-signed-in account. All sign-in and token work is done by Minecraft Auth.
 *
 * <p>A refused Xbox Live token does not lock the account out: when the error layer flags a refusal as a stale token
 * (see {@code XboxErrors#isStaleToken}), the call site drops the tokens derived from the refresh token, signs in again
 * from that refresh token (see {@code withRecovery}), and repeats the call. If signing in again fails, the failure is
 * recorded on the account, e.g. as {@link Status#NEEDS_SIGN_IN}.
 *
 * <p>Concurrency: every auth call runs under {@link #authLock}, so all holder mutation goes through one lock.
 *
 * <p>{@link #keepRefreshToken}: when a new MSA token arrives <em>without</em> a refresh token, the previous refresh
 * token is carried forward. Only the refresh token is carried across; every other field of the new token passes
 * through untouched.
 */
public final class MicrosoftAccount extends BedrockAccount implements XboxCredentials {

    /** Margin before expiry at which a cached token is no longer reused. */
    static final long EXPIRY_MARGIN_MS = 60_000;

    /** Where the account sits between a clean run and needing someone to sign in again. */
    public enum Status { OK, REFRESHING, NEEDS_SIGN_IN, ERROR }

    /**
     * Methods copy this into a local before use, so one call works against a single manager even
     * if attach swaps it mid-call.
     */
    private volatile BedrockAuthManager auth;
    /**
     * The Xbox Live (xboxlive.com) XSTS token of {@link #auth}, made in attach: MinecraftAuth has no holder for it.
     * It is not in the manager's JSON or change listeners, so after a restart it is simply fetched again.
     */
    private volatile Holder<XblXstsToken> xboxLiveXstsToken;
    private volatile String gamertag;
    private volatile String xuid;
    private volatile String gamerpicUrl;

    /**
     * Written by markOk, markFailed and attach, and read without the lock, so readers see the
     * latest status without waiting on authLock.
     */
    private volatile Status status = Status.OK;
    private volatile AccountException lastError;
    /** The XBL token's {@code prv} privilege list, read off every issuance. Unmodifiable, never null. */
    private volatile Set<Integer> privileges = Set.of();

    /** Guards every access to {@link #auth}'s holders. */
    private final Object authLock = new Object();

    /**
     * Both listeners are kept in fields because attach must hand the very same instances to
     * remove; a fresh method reference would not match the registered one.
     */
    private final BasicChangeListener saveOnChange = AccountManager::scheduleSave;
    private final ChangeListener keepRefreshToken = new ChangeListener() {
        @Override
        public <T> void onChange(final T oldValue, final T newValue) {
            // A null old or new value fails instanceof, so clearing the MSA token never triggers
            // the merge.
            if (oldValue instanceof MsaToken before && newValue instanceof MsaToken after) {
                final MsaToken merged = keepRefreshToken(before, after);
                // The identity check ends any loop: the merged token carries a refresh token, so a
                // second pass returns it unchanged. The write goes to this.auth, which is why
                // attach must unhook the listener from a replaced manager.
                if (merged != after) auth.getMsaToken().set(merged);
            }
        }
    };

    MicrosoftAccount(final UUID id, final BedrockAuthManager auth, final String gamertag, final String xuid,
            final String gamerpicUrl, final String selfSignedId, final long clientRandomId) {
        super(id, selfSignedId, clientRandomId);
        this.gamertag = gamertag;
        this.xuid = xuid;
        this.gamerpicUrl = gamerpicUrl;
        attach(auth);
    }

    /** An account built around a freshly signed-in {@code auth}; its identity is read from the cached holders. */
    static MicrosoftAccount create(final BedrockAuthManager auth) {
        // Gamertag and xuid start empty and are filled from the cached holders by updateIdentity;
        // until then displayName falls back to its default.
        final MicrosoftAccount account = new MicrosoftAccount(UUID.randomUUID(), auth, "", "",
                null, newSelfSignedId(), newClientRandomId());
        account.updateIdentity();
        return account;
    }

    /** Point the account at {@code next}, rewiring the save and refresh-token-preservation hooks. */
    void attach(final BedrockAuthManager next) {
        final BedrockAuthManager previous = this.auth;
        // Without this, the old manager would keep scheduling saves and its token changes would be
        // written into the new manager through keepRefreshToken.
        if (previous != null) {
            previous.getChangeListeners().remove(this.saveOnChange);
            previous.getMsaToken().getChangeListeners().remove(this.keepRefreshToken);
        }
        this.auth = next;
        this.xboxLiveXstsToken = new Holder<>(() -> next.getHttpClient().executeAndHandle(new XblXstsAuthorizeRequest(
                next.getXblDeviceToken().getUpToDate(), next.getXblUserToken().getUpToDate(),
                next.getMsaApplicationConfig().isTitleClientId() ? next.getXblTitleToken().getUpToDate() : null,
                XblConstants.XBL_XSTS_RELYING_PARTY)));
        next.getMsaToken().getChangeListeners().add(this.keepRefreshToken);
        next.getChangeListeners().add(this.saveOnChange);
        // A new manager starts clean, so any earlier failure is forgotten; no change event is
        // fired here.
        this.status = Status.OK;
        this.lastError = null;
    }

    public BedrockAuthManager auth() {
        return this.auth;
    }

    @Override
    public String displayName() {
        final String name = this.gamertag;
        return name == null || name.isEmpty() ? "Microsoft account" : name;
    }

    @Override
    public UUID uuid() {
        // Derived from the xuid, so this stays tied to whatever xuid is currently known, including
        // the empty one before identity is read.
        return LoginIdentity.identityUuid(xuid());
    }

    @Override
    public String xuid() {
        final String value = this.xuid;
        return value == null ? "" : value;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    public String gamerpicUrl() {
        return this.gamerpicUrl;
    }

    public Status status() {
        return this.status;
    }

    public AccountException lastError() {
        return this.lastError;
    }

    /** The auth manager's device id as 32 lowercase hex characters. */
    public String deviceId() {
        // A UUID's 36-character string loses its four dashes, leaving 32 characters.
        return this.auth.getDeviceId().toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Refresh the multiplayer token, then pack the result -- the chain's {@code mid} is the PlayFab id. If the saved
     * token is stale, sign in again from the refresh token first and retry. Every failure surfaces as one
     * {@link AccountException}.
     */
    @Override
    public LoginIdentity prepareLogin() throws IOException {
        // Checked before taking the lock, so dev mode never waits on authLock.
        refuseInDevMode();
        synchronized (this.authLock) {
            return prepareLoginLocked();
        }
    }

    private LoginIdentity prepareLoginLocked() throws IOException {
        final BedrockAuthManager current = this.auth;
        try {
            // Goes straight to refresh() rather than upToDate, so the near-expiry reuse check does
            // not apply to logins.
            final MinecraftMultiplayerToken token = withRecovery(current,
                    () -> current.getMinecraftMultiplayerToken().refresh());
            // Identity is updated before markOk, so listeners notified of the status change
            // already see the new gamertag and xuid.
            applyToken(token);
            markOk();
            // A token without a mid claim yields an empty PlayFab id.
            final String playFabId = BedrockJwt.claim(token.getToken(), "mid", "").toLowerCase(Locale.ROOT);
            return new LoginIdentity(AuthType.FULL, token.getToken(), current.getSessionKeyPair(), xuid(),
                    displayName(), playFabId, deviceId(), selfSignedId(), clientRandomId());
        } catch (final IOException | RuntimeException e) {
            throw markFailed(e);
        }
    }

    @Override
    public boolean needsNetworkAuth() {
        return true;
    }

    @Override
    public String gamertag() {
        final String name = this.gamertag;
        return name == null ? "" : name;
    }

    // ------------------------------------------------------------- XboxCredentials

    /**
     * The Xbox Live XSTS authorization header. Refreshes only when the cached token is near expiry, and latches the
     * {@code prv} claim of a newly issued token. On a stale-token refusal the derived tokens are dropped and signed in
     * again, then the call is repeated.
     */
    @Override
    public String xboxLiveAuthorization() throws AccountException {
        refuseInDevMode();
        synchronized (this.authLock) {
            final BedrockAuthManager current = this.auth;
            final Holder<XblXstsToken> xboxLive = this.xboxLiveXstsToken;
            try {
                // The claim capture wraps the whole recovery, so a token issued on the retry also
                // has its prv claim latched.
                final XblXstsToken token = AuthHttpClient.capturingXstsClaims(this::applyXstsClaims,
                        () -> withRecovery(current, () -> upToDate(xboxLive)));
                markOk();
                return token.getAuthorizationHeader();
            } catch (final Exception e) {
                throw markFailed(e);
            }
        }
    }

    /** The Minecraft session's authorization header, refreshed only when near expiry. */
    @Override
    public String minecraftServicesAuthorization() throws AccountException {
        refuseInDevMode();
        synchronized (this.authLock) {
            final BedrockAuthManager current = this.auth;
            try {
                final MinecraftSession session = withRecovery(current, () -> upToDate(current.getMinecraftSession()));
                markOk();
                return session.getAuthorizationHeader();
            } catch (final IOException | RuntimeException e) {
                throw markFailed(e);
            }
        }
    }

    /** The Realms XSTS token's authorization header, refreshed only when near expiry. */
    @Override
    public String realmsAuthorization() throws AccountException {
        refuseInDevMode();
        synchronized (this.authLock) {
            final BedrockAuthManager current = this.auth;
            try {
                final XblXstsToken token = withRecovery(current, () -> upToDate(current.getRealmsXstsToken()));
                markOk();
                return token.getAuthorizationHeader();
            } catch (final IOException | RuntimeException e) {
                throw markFailed(e);
            }
        }
    }

    /**
     * Invalidation skips the dev-mode check and only clears the one holder; the next upToDate then
     * finds nothing cached and refreshes.
     */
    @Override
    public void invalidateXboxLive() {
        synchronized (this.authLock) {
            this.xboxLiveXstsToken.set(null);
        }
    }

    @Override
    public void invalidateRealms() {
        synchronized (this.authLock) {
            this.auth.getRealmsXstsToken().set(null);
        }
    }

    @Override
    public void invalidateMinecraftServices() {
        synchronized (this.authLock) {
            this.auth.getMinecraftSession().set(null);
        }
    }

    /**
     * The XBL token's {@code prv} privileges. Empty until the first Xbox Live authorization has been issued.
     */
    @Override
    public Set<Integer> privileges() {
        return this.privileges;
    }

    /** In dev mode these production tokens must not be used, so the request is refused. */
    private static void refuseInDevMode() throws AccountException {
        if (ServiceEndpoints.dev()) throw XboxErrors.devRouting();
    }

    /** Reuse the cached value while it is comfortably valid, else refresh. */
    static <T extends Expirable> T upToDate(final Holder<T> holder) throws IOException {
        final T cached = holder.getCached();
        // With expiry at 1_000_000 ms and the 60_000 ms margin, the cached value is reused only
        // while the clock reads below 940_000.
        if (cached != null && cached.getExpireTimeMs() - EXPIRY_MARGIN_MS > System.currentTimeMillis()) return cached;
        return holder.refresh();
    }

    /** Latch the {@code prv} claim off a freshly issued XBL token; an absent claim leaves the cached value alone. */
    private void applyXstsClaims(final JsonObject user) {
        final JsonElement prv = user.get("prv");
        // An absent or non-primitive claim keeps the previous set.
        if (prv == null || !prv.isJsonPrimitive()) return;
        final Set<Integer> parsed = new LinkedHashSet<>();
        // Trimming first avoids an empty leading element; "  12 34 x 12 " yields {12, 34}, with x
        // skipped and the duplicate collapsed. An empty claim gives an empty set, replacing the
        // old one.
        for (final String part : prv.getAsString().trim().split("\\s+")) {
            try {
                if (!part.isEmpty()) parsed.add(Integer.parseInt(part));
            } catch (final NumberFormatException ignored) {
                // Not an integer claim -- skip it, keep reading the rest.
            }
        }
        // One volatile write publishes the whole unmodifiable set at once; iteration order is not
        // kept.
        this.privileges = Set.copyOf(parsed);
    }

    // ------------------------------------------------------------- refresh / auth machinery

    /** Refresh the multiplayer token now if it has expired, and reload the identity. Throws on failure. */
    void refreshNow() throws AccountException {
        refuseInDevMode();
        synchronized (this.authLock) {
            refreshNowLocked();
        }
    }

    private void refreshNowLocked() throws AccountException {
        // No change event here; the later markOk fires one because the status is no longer OK.
        this.status = Status.REFRESHING;
        try {
            final BedrockAuthManager current = this.auth;
            withRecovery(current, () -> current.getMinecraftMultiplayerToken().refreshIfExpired());
            // refreshIfExpired may be a no-op; re-apply identity from whatever the holder now holds.
            applyToken(current.getMinecraftMultiplayerToken().getCached());
            // The profile is fetched only when none is cached.
            if (this.gamerpicUrl == null) loadProfile();
            markOk();
        } catch (final IOException | RuntimeException e) {
            throw markFailed(e);
        }
    }

    /**
     * Run {@code call}; on a stale-token refusal, drop the derived tokens, sign in again from the refresh token, and
     * run {@code call} a second time.
     */
    <T> T withRecovery(final BedrockAuthManager auth, final AccountManager.IoCall<T> call) throws IOException {
        try {
            // Only one retry: the second run is not wrapped, so a second refusal propagates. Other
            // IOExceptions and runtime exceptions pass straight through.
            return call.run();
        } catch (final IOException e) {
            if (!XboxErrors.isStaleToken(e)) throw e;
            Talrorix.LOG.info("A saved Xbox Live token was refused ({}); signing in again from the refresh token",
                    e.getMessage());
            DebugStats.inc("net.auth.staleTokenRetries");
            // Derived tokens are dropped before the MSA refresh, so the second run rebuilds every
            // token from the new MSA token instead of reusing refused ones.
            dropDerivedTokens(auth);
            // If this refresh fails, the IOException reaches the caller, which records it with
            // markFailed.
            auth.getMsaToken().refresh();
            return call.run();
        }
    }

    /** Clear every token derived from the MSA token, leaving the MSA token itself in place. */
    void dropDerivedTokens(final BedrockAuthManager auth) {
        // The MSA token is kept because the retry in withRecovery signs in again from its refresh
        // token.
        auth.getXblDeviceToken().set(null);
        auth.getXblUserToken().set(null);
        auth.getXblTitleToken().set(null);
        auth.getBedrockXstsToken().set(null);
        auth.getPlayFabXstsToken().set(null);
        auth.getRealmsXstsToken().set(null);
        this.xboxLiveXstsToken.set(null);
        auth.getPlayFabToken().set(null);
        auth.getMinecraftSession().set(null);
        auth.getMinecraftMultiplayerToken().set(null);
        auth.getMinecraftCertificateChain().set(null);
    }

    /** A new token without a refresh token keeps the previous token's refresh token. */
    static MsaToken keepRefreshToken(final MsaToken previous, final MsaToken next) {
        // Only the refresh token is carried; expiry and access token always come from next. If
        // neither token has a refresh token, next is returned unchanged.
        if (next.getRefreshToken() == null && previous.getRefreshToken() != null) {
            return new MsaToken(next.getExpireTimeMs(), next.getAccessToken(), previous.getRefreshToken());
        }
        return next;
    }

    /** Record a failure that happened outside this account's own auth calls. */
    void recordFailure(final Throwable error) {
        // A Throwable that is not an Exception is wrapped so XboxErrors.describe always gets an
        // Exception.
        markFailed(error instanceof Exception e ? e : new IOException(error));
    }

    /** Fill gamertag / xuid from whatever the auth holders currently hold. */
    void updateIdentity() {
        final BedrockAuthManager current = this.auth;
        applyToken(current.getMinecraftMultiplayerToken().getCached());
    }

    /** Load the user's own Xbox profile through the social layer's client and budget: gamertag, gamerpic, xuid. */
    void loadProfile() throws IOException {
        final XboxCredentials credentials = XboxCredentials.of(this);
        final Social social = SocialClient.get().social();
        for (final Map.Entry<String, RealmsList.Owner> profile : PeopleHub.profiles(social.http(), credentials,
                social.budget(credentials), List.of(xuid())).entrySet()) {
            this.gamertag = profile.getValue().name();
            if (profile.getValue().picture() != null) this.gamerpicUrl = profile.getValue().picture();
            // The profile id only fills a missing xuid; a xuid taken from the token wins.
            if (xuid().isEmpty()) this.xuid = profile.getKey();
        }
    }

    private void applyToken(final MinecraftMultiplayerToken token) {
        if (token == null) return;
        final String name = BedrockJwt.claim(token.getToken(), "xname", "");
        final String id = BedrockJwt.claim(token.getToken(), "xid", "");
        // Empty claims never overwrite values already known.
        if (!name.isEmpty()) this.gamertag = name;
        if (!id.isEmpty()) this.xuid = id;
    }

    private void markOk() {
        // An event fires only on the transition into OK, so repeated successes on a healthy
        // account stay quiet. markFailed always fires one.
        final boolean changed = this.status != Status.OK;
        this.status = Status.OK;
        this.lastError = null;
        if (changed) AccountManager.fireChanged();
    }

    private AccountException markFailed(final Exception e) {
        final AccountException error = XboxErrors.describe(e);
        this.lastError = error;
        this.status = error.needsSignIn() ? Status.NEEDS_SIGN_IN : Status.ERROR;
        AccountManager.fireChanged();
        return error;
    }

    // ------------------------------------------------------------- persistence

    @Override
    JsonObject toJson() {
        final JsonObject json = new JsonObject();
        writeCommon(json, "microsoft");
        // A null gamertag is saved as an empty string.
        json.addProperty("gamertag", this.gamertag == null ? "" : this.gamertag);
        json.addProperty("xuid", xuid());
        // Omitted when null; reading it back then defaults to null.
        if (this.gamerpicUrl != null) json.addProperty("gamerpic", this.gamerpicUrl);
        json.add("auth", BedrockAuthManager.toJson(this.auth));
        return json;
    }

    static MicrosoftAccount fromJson(final JsonObject json, final HttpClient http) {
        // A missing id gets a new random UUID on every load until the account is saved again.
        final UUID id = UUID.fromString(readString(json, "id", UUID.randomUUID().toString()));
        final BedrockAuthManager auth = BedrockAuthManager.fromJson(http, "1.26.60", json.getAsJsonObject("auth"));
        // The constructor runs attach, so the loaded manager gets the save and refresh-token
        // listeners.
        final MicrosoftAccount account = new MicrosoftAccount(id, auth,
                readString(json, "gamertag", ""),
                readString(json, "xuid", ""),
                readString(json, "gamerpic", null),
                readString(json, "selfSignedId", newSelfSignedId()),
                readLong(json, "clientRandomId", newClientRandomId()));
        // Reads the cached holders only, not the network.
        account.updateIdentity();
        return account;
    }
}
