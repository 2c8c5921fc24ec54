package dev.talrorix.account;

import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.login.SelfSignedToken;
import dev.talrorix.bedrock.transport.NetLoops;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.lenni0451.commons.httpclient.HttpClient;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.bedrock.model.MinecraftMultiplayerToken;
import net.raphimc.minecraftauth.msa.model.MsaApplicationConfig;
import net.raphimc.minecraftauth.msa.model.MsaDeviceCode;
import net.raphimc.minecraftauth.msa.model.MsaToken;
import net.raphimc.minecraftauth.util.holder.listener.ChangeListener;

/** Owns the signed-in Bedrock accounts and everything that touches them. */
public final class AccountManager {

    /**
     * 900000 ms is 15 minutes, counted from when polling starts, not from when the code was
     * issued.
     */
    private static final int DEVICE_CODE_TIMEOUT_MS = 900000;
    /**
     * saveSoon never reschedules a pending save, so every change made within 500 ms of the first
     * one goes out in that one write.
     */
    private static final long SAVE_DELAY_MS = 500L;

    private static final MsaApplicationConfig MSA_APP =
            new MsaApplicationConfig("YOUR_MSA_CLIENT_ID", "service::user.auth.xboxlive.com::MBI_SSL");

    /**
     * Guards changes to ACCOUNTS, UNKNOWN, selected and pendingSave as a group. The lists are
     * copy-on-write, so find, accounts() and fireChanged iterate without it.
     */
    private static final Object LOCK = new Object();
    private static final List<BedrockAccount> ACCOUNTS = new CopyOnWriteArrayList<>();
    /**
     * Records the store could not interpret. They are kept only so saveNow writes them back
     * unchanged.
     */
    private static final List<JsonObject> UNKNOWN = new CopyOnWriteArrayList<>();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Load, remove, addOffline and register keep this as null only when ACCOUNTS is empty, and
     * otherwise as the id of one of its entries.
     */
    private static volatile UUID selected;
    private static volatile Path file;
    private static volatile HttpClient http;
    private static volatile ScheduledExecutorService saver;
    private static volatile boolean loaded;
    /**
     * Not volatile. Every read and write of it happens inside synchronized (LOCK), including the
     * one in the shutdown hook.
     */
    private static ScheduledFuture<?> pendingSave;

    private AccountManager() {}

    /** Reads the accounts file. */
    public static void load() {
        load(TalrorixConfig.dir().resolve("accounts.json"));
    }

    /** Reads from an explicit file. */
    public static void load(Path path) {
        synchronized (LOCK) {
            loadLocked(path);
        }
        // Logging and listeners run after LOCK is released, so a slow listener does not block
        // other threads waiting on it.
        Talrorix.LOG.info("Loaded {} Bedrock account(s)", ACCOUNTS.size());
        fireChanged();
    }

    /** Reads the accounts file. The caller holds LOCK. */
    private static void loadLocked(Path path) {
        if (pendingSave != null) {
            // A save scheduled for the previous contents is dropped.
            pendingSave.cancel(false);
            pendingSave = null;
        }
        // The path is recorded before reading, so later saves go to this file even when the read
        // fails.
        file = path;
        // Cleared up front, so a read that throws leaves empty lists rather than a mix of old and
        // new entries.
        ACCOUNTS.clear();
        UNKNOWN.clear();
        selected = null;
        try {
            AccountStore.Contents contents = AccountStore.read(path, httpClient());
            ACCOUNTS.addAll(contents.accounts());
            UNKNOWN.addAll(contents.unknown());
            selected = contents.selected();
        } catch (IOException | RuntimeException e) {
            Talrorix.LOG.error("Could not read {}; starting with no Bedrock accounts", path, e);
        }
        // A selection pointing at a lost account is no selection.
        if (selected != null && find(selected) == null) {
            selected = null;
        }
        if (selected == null && !ACCOUNTS.isEmpty()) {
            selected = ACCOUNTS.getFirst().id();
        }
        // Set even after a failed read, so ensureLoaded does not retry the read on every call.
        loaded = true;
    }

    /** The saved accounts. */
    public static List<Account> accounts() {
        ensureLoaded();
        // A snapshot: callers cannot change ACCOUNTS through it.
        return List.copyOf(ACCOUNTS);
    }

    /** The account a join uses, or null when none is selected. */
    public static Account selected() {
        ensureLoaded();
        // In offline mode the saved selection is bypassed. Each call reuses or creates the offline
        // account of that name, and selects it only when nothing is selected.
        if ("offline".equalsIgnoreCase(System.getProperty("talrorix.auth"))) {
            String name = System.getProperty("talrorix.offlineName", "TalrorixBot");
            // An invalid talrorix.offlineName falls back to the default
            // name instead of throwing.
            return addOffline(isValidOfflineName(name) ? name : "TalrorixBot", false);
        }
        UUID id = selected;
        // Null if the account was removed between reading the id and looking it up.
        return id == null ? null : find(id);
    }

    /** Selects a saved account. */
    public static void select(Account account) {
        ensureLoaded();
        // Matched by id against the live list, so a copy of an account that has since been removed
        // is rejected.
        if (!(account instanceof BedrockAccount bedrock) || find(bedrock.id()) == null) {
            throw new IllegalArgumentException("Not one of the saved accounts: " + account);
        }
        selected = bedrock.id();
        saveSoon();
        fireChanged();
    }

    /**
     * Creates an offline account under {@code name}, or returns the
     * existing one, and selects it.
     *
     * @throws IllegalArgumentException for an invalid name
     */
    public static Account addOffline(String name) {
        return addOffline(name, true);
    }

    /** Whether {@code name} is a valid offline name. */
    public static boolean isValidOfflineName(String name) {
        return SelfSignedToken.isValidName(name);
    }

    /**
     * A repeated name reuses the existing offline account. When nothing changed, neither a save
     * nor a notification happens.
     */
    private static Account addOffline(String name, boolean select) {
        ensureLoaded();
        if (!isValidOfflineName(name)) {
            throw new IllegalArgumentException("Invalid offline name: " + name);
        }
        BedrockAccount account = null;
        boolean changed = false;
        synchronized (LOCK) {
            for (BedrockAccount existing : ACCOUNTS) {
                if (existing instanceof OfflineAccount offline
                        && offline.displayName().equals(name)) {
                    account = existing;
                    break;
                }
            }
            if (account == null) {
                account = OfflineAccount.create(name);
                ACCOUNTS.add(account);
                changed = true;
            }
            // With select false, the selection moves only when there is none yet.
            if ((select || selected == null) && !account.id().equals(selected)) {
                selected = account.id();
                changed = true;
            }
        }
        if (changed) {
            saveSoon();
            fireChanged();
        }
        return account;
    }

    /**
     * Starts the Microsoft device-code login on a worker thread.
     *
     * @param onCode called with the code to show the player
     * @param onStep called with each phase (login thread)
     * @return stage completing with the new account or a friendly
     *         {@link AccountException}; cancelling it stops the login
     */
    public static CompletableFuture<Account> addMicrosoft(
            Consumer<DeviceCode> onCode, Consumer<LoginStep> onStep) {
        ensureLoaded();
        CompletableFuture<Account> future = new CompletableFuture<>();
        Thread thread =
                new Thread(
                        () -> runMicrosoftLogin(future, onCode, onStep),
                        "Talrorix Microsoft login");
        // Daemon, so a login still waiting on the player cannot keep the JVM alive at exit.
        thread.setDaemon(true);
        // Cancelling the future stops the login: nothing polls it any more
        // so the pending MSA authentication must not be able to win later.
        future.whenComplete(
                (account, error) -> {
                    // Only cancellation interrupts. Normal or failed completion is done by the
                    // login thread itself.
                    if (future.isCancelled()) {
                        thread.interrupt();
                    }
                });
        thread.start();
        return future;
    }

    private static void runMicrosoftLogin(
            CompletableFuture<Account> future,
            Consumer<DeviceCode> onCode,
            Consumer<LoginStep> onStep) {
        Set<LoginStep> reported = new HashSet<>();
        Consumer<LoginStep> step =
                s -> {
                    // Each step is reported at most once, and never after the future is done.
                    if (s != null && reported.add(s) && !future.isDone()) {
                        try {
                            onStep.accept(s);
                        } catch (Throwable t) {
                            // A throwing callback is only logged, so it cannot abort the sign-in.
                            Talrorix.LOG.error("Login step callback failed", t);
                        }
                    }
                };
        try {
            step.accept(LoginSteps.REQUESTING_CODE);
            HttpClient client = httpClient();
            DeviceCodeLogin login = new DeviceCodeLogin(client, MSA_APP);
            MsaDeviceCode code = login.requestCode();
            // A request that outlived the future must not show its code:
            // nothing is waiting on it, so it would sit on the screen
            // until its own expiry.
            if (Thread.currentThread().isInterrupted() || future.isDone()) {
                return;
            }
            onCode.accept(
                    new DeviceCode(
                            code.getUserCode(),
                            code.getVerificationUri(),
                            code.getDirectVerificationUri(),
                            code.getExpireTimeMs()));
            step.accept(LoginSteps.WAITING_FOR_USER);
            // The step consumer is passed on so polling can report its phases through the same
            // once-only filter.
            MsaToken msaToken = login.poll(code, System.currentTimeMillis() + DEVICE_CODE_TIMEOUT_MS, step);

            step.accept(LoginSteps.MICROSOFT);
            BedrockAuthManager auth = BedrockAuthManager.create(client, "1.26.60")
                            .msaApplicationConfig(MSA_APP)
                            .login(msaToken);
            ChangeListener progress =
                    new ChangeListener() {
                        @Override
                        public <T> void onChange(T oldValue, T newValue) {
                            step.accept(LoginSteps.forToken(newValue));
                        }
                    };
            auth.getChangeListeners().add(progress);
            // A transient Xbox Live failure after the Microsoft sign-in keeps
            // the account: it is saved and finishes signing in on the next join.
            IOException unreachable = null;
            try {
                withNetworkRetries(() ->
                        auth.getMinecraftMultiplayerToken().refresh());
            } catch (IOException e) {
                // Cancellations and non-transient errors go to the outer catch and fail the
                // future. Only a transient fault is held back.
                if (!XboxErrors.isTransient(e) || XboxErrors.isCancellation(e)) {
                    throw e;
                }
                unreachable = e;
            } finally {
                // Removed in every case, so later refreshes of this auth manager do not report
                // into a finished login.
                auth.getChangeListeners().remove(progress);
            }
            // The last cancellation point: a future completed elsewhere
            // must not also get an account behind its back.
            if (Thread.currentThread().isInterrupted() || future.isDone()) {
                return;
            }

            // Saves the account and makes it the selected one.
            MicrosoftAccount account = register(auth);
            if (unreachable != null) {
                // Records the Xbox Live failure on the saved account.
                Talrorix.LOG.warn(
                        "Signed in to Microsoft, but Xbox Live could not be reached ({}); the"
                                + " account is saved and finishes signing in on the next join",
                        unreachable.toString());
                account.recordFailure(unreachable);
            } else {
                try {
                    // The profile is optional; a failure only logs.
                    account.loadProfile();
                    step.accept(LoginSteps.PROFILE);
                    saveSoon();
                    fireChanged();
                } catch (IOException e) {
                    Talrorix.LOG.warn(
                            "Signed in, but the Xbox profile did not load: {}", e.getMessage());
                }
            }
            step.accept(LoginSteps.DONE);
            Talrorix.LOG.info("Signed in to Xbox Live as {}", account.displayName());
            future.complete(account);
        } catch (InterruptedException e) {
            // An interrupt ends the login as a cancellation, not as a failure. If the future is
            // already cancelled, this does nothing.
            future.cancel(false);
        } catch (Throwable t) {
            AccountException error = XboxErrors.describe(t);
            // No log when the future was already completed elsewhere; completeExceptionally is
            // then a no-op too.
            if (!future.isDone()) {
                Talrorix.LOG.warn("Microsoft sign-in failed: {}", error.english(), t);
            }
            future.completeExceptionally(error);
        }
    }

    /** A call that may fail with an {@link IOException}. */
    interface IoCall<T> {
        T run() throws IOException;
    }

    /**
     * Runs one call, spending up to two short retries on a transient
     * network fault. Cancellation is re-thrown at once.
     */
    static <T> T withNetworkRetries(IoCall<T> call)
            throws IOException, InterruptedException {
        // Attempt 0 fails and waits 2 s, attempt 1 fails and waits 5 s, and a failure on attempt 2
        // is thrown. That is at most three calls and 7 s of waiting.
        final long[] waits = {2_000L, 5_000L};
        for (int attempt = 0; ; attempt++) {
            try {
                return call.run();
            } catch (IOException e) {
                if (attempt >= waits.length
                        || XboxErrors.isCancellation(e)
                        || !XboxErrors.isTransient(e)) {
                    throw e;
                }
                DebugStats.inc("net.auth.networkRetries");
                // Interruptible. An InterruptedException goes straight to the caller, and the
                // login turns it into a cancellation.
                Thread.sleep(waits[attempt]);
            }
        }
    }

    private static MicrosoftAccount register(BedrockAuthManager auth) {
        MinecraftMultiplayerToken multiplayer = auth.getMinecraftMultiplayerToken().getCached();
        // An empty xuid matches no saved account, so such a sign-in always creates a new entry.
        String xuid = multiplayer == null || multiplayer.getXuid() == null ? "" : multiplayer.getXuid();
        MicrosoftAccount result = null;
        synchronized (LOCK) {
            // Re-signing in to the same account renews it in place rather
            // than piling up duplicates.
            for (BedrockAccount existing : ACCOUNTS) {
                if (existing instanceof MicrosoftAccount microsoft
                        && !xuid.isEmpty()
                        && microsoft.xuid().equals(xuid)) {
                    // The existing entry keeps its id and list position, so the selection and
                    // order survive a re-sign-in.
                    microsoft.attach(auth);
                    microsoft.updateIdentity();
                    result = microsoft;
                    break;
                }
            }
            if (result == null) {
                result = MicrosoftAccount.create(auth);
                ACCOUNTS.add(result);
            }
            // A fresh sign-in always becomes the selected account.
            selected = result.id();
        }
        saveSoon();
        fireChanged();
        return result;
    }

    /**
     * Renews a Microsoft account's sign-in on the network worker. The
     * future completes with the account, or fails with an
     * {@link AccountException}. Other accounts complete at once.
     */
    public static CompletableFuture<Account> refresh(Account account) {
        ensureLoaded();
        if (account instanceof MicrosoftAccount microsoft) {
            // Listeners are notified once before the worker starts and again in the finally once
            // it has ended, whether or not it succeeded.
            fireChanged();
            return CompletableFuture.supplyAsync(
                    () -> {
                        try {
                            microsoft.refreshNow();
                            return microsoft;
                        } catch (AccountException e) {
                            // The future then fails with a CompletionException whose cause is the
                            // AccountException.
                            throw new CompletionException(e);
                        } finally {
                            // Saved even when the refresh failed.
                            saveSoon();
                            fireChanged();
                        }
                    },
                    NetLoops.worker());
        }
        return CompletableFuture.completedFuture(account);
    }

    /** Removes an account. */
    public static void remove(Account account) {
        ensureLoaded();
        // Anything that is not a BedrockAccount is ignored without error.
        if (!(account instanceof BedrockAccount bedrock)) {
            return;
        }
        synchronized (LOCK) {
            // Matched by id, so a copy removes the live entry. Nothing is saved or fired when no
            // entry matched.
            if (!ACCOUNTS.removeIf(existing -> existing.id().equals(bedrock.id()))) {
                return;
            }
            if (bedrock.id().equals(selected)) {
                // Removing the selected account selects the first remaining one, or none.
                selected = ACCOUNTS.isEmpty() ? null : ACCOUNTS.getFirst().id();
            }
        }
        saveSoon();
        fireChanged();
    }

    /** The Xbox credentials for {@code account}. */
    public static XboxCredentials xboxCredentials(Account account) {
        return XboxCredentials.of(account);
    }

    /** Registers a listener fired on accounts changes. */
    public static void addListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** Removes a listener. */
    public static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /** Saves synchronously, cancelling any pending save. */
    public static void saveNow() {
        Path target = file;
        // Before any load there is no target and nothing is written.
        if (target == null) {
            return;
        }
        JsonObject json;
        synchronized (LOCK) {
            if (pendingSave != null) {
                pendingSave.cancel(false);
                pendingSave = null;
            }
            // The JSON is built from copies under the lock, so the disk write runs without holding
            // it.
            json = AccountStore.toJson(new ArrayList<>(ACCOUNTS), selected, new ArrayList<>(UNKNOWN));
        }
        try {
            AccountStore.write(target, json);
        } catch (IOException | RuntimeException e) {
            // Failures are logged, not rethrown, so a scheduled save or the shutdown hook carries
            // on.
            Talrorix.LOG.error("Could not save {}", target, e);
        }
    }

    /** Schedules a save. */
    static void scheduleSave() {
        saveSoon();
    }

    private static void saveSoon() {
        synchronized (LOCK) {
            // A pending save covers later changes, because saveNow takes its snapshot when it
            // runs, not when it was scheduled.
            if (pendingSave != null && !pendingSave.isDone()) {
                return;
            }
            pendingSave = saver().schedule(AccountManager::saveNow, SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    static void fireChanged() {
        // Runs on the caller's thread, which may be the login thread or the network worker. A
        // throwing listener does not stop the rest.
        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (Throwable t) {
                Talrorix.LOG.error("Account listener failed", t);
            }
        }
    }

    private static BedrockAccount find(UUID id) {
        for (BedrockAccount account : ACCOUNTS) {
            if (account.id().equals(id)) {
                return account;
            }
        }
        return null;
    }

    private static void ensureLoaded() {
        // Fast path on the volatile flag; the lock is taken only until the first load finishes.
        if (loaded) {
            return;
        }
        boolean loadedNow = false;
        // Checked again under the lock so only one caller loads.
        synchronized (LOCK) {
            if (!loaded) {
                loadLocked(TalrorixConfig.dir().resolve("accounts.json"));
                loadedNow = true;
            }
        }
        // loaded is published before the notify, so a listener that asks
        // again synchronously gets an answer instead of recursing here.
        if (loadedNow) {
            fireChanged();
        }
    }

    static HttpClient httpClient() {
        HttpClient client = http;
        if (client == null) {
            String version;
            try {
                version = FabricLoader.getInstance()
                        .getModContainer("talrorix")
                        .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                        .orElse("dev");
            } catch (RuntimeException e) {
                version = "dev";
            }
            client = new AuthHttpClient("Talrorix/" + version);
            http = client;
        }
        return client;
    }

    private static ScheduledExecutorService saver() {
        ScheduledExecutorService current = saver;
        if (current == null) {
            // Double-checked on the volatile field, so only one executor and one shutdown hook are
            // ever created.
            synchronized (AccountManager.class) {
                current = saver;
                if (current == null) {
                    current =
                        Executors.newSingleThreadScheduledExecutor(
                            runnable -> {
                                Thread thread = new Thread(runnable, "Talrorix accounts");
                                // Daemon, so a pending save would be lost at exit without the
                                // shutdown hook below.
                                thread.setDaemon(true);
                                return thread;
                            });
                    saver = current;
                    Runtime.getRuntime()
                            .addShutdownHook(
                                    new Thread(
                                            () -> {
                                                boolean pending;
                                                synchronized (LOCK) {
                                                    pending = pendingSave != null && !pendingSave.isDone();
                                                }
                                                if (pending) {
                                                    // saveNow cancels the scheduled save, so it is not
                                                    // written twice.
                                                    saveNow();
                                                }
                                            },
                            "Talrorix accounts shutdown save"));
                    }
                }
            }
            return current;
        }

    /** A device code to show the player. */
    public record DeviceCode(String userCode, String verificationUri, String directVerificationUri,
            long expiresAtMillis) {}

    /** A login phase, with its translation key and English text. */
    public record LoginStep(String translationKey, String english) {}
}
