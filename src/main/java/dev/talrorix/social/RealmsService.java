package dev.talrorix.social;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Holds the Realms state of the selected account: the list, its refresh pacing, the rate-limit hold, the
 * chosen client version, invite round-trips and the Stories opt-in.
 *
 * <p>Requests run on the social executor; results are applied on the main thread.
 */
public final class RealmsService {
    /**
     * shown() reloads data this old or older.
     */
    static final long STALE_MS = 30_000L;
    /**
     * The automatic refresh interval used by tick().
     */
    static final long AUTO_MS = 60_000L;
    static final long MANUAL_GAP_MS = 15_000L;
    /**
     * The shorter manual gap while the view shows a failure.
     */
    static final long RETRY_GAP_MS = 5_000L;
    /** How long a chosen client version is reused before it is chosen again. */
    static final long VERSION_KEEP_MS = 10 * 60_000L;
    /** Detail lookups for own open Realms the live report didn't cover, per refresh. */
    static final int MAX_OWNED_DETAILS = 3;

    public enum Phase { NO_ACCOUNT, LOADING, READY, ERROR, UNAVAILABLE }

    public record Data(String selfXuid, List<Realm> realms, Map<Long, List<String>> live,
                       Map<String, RealmsList.Owner> owners, RealmsApi.VersionChoice version, long fetchedAtMs) {}

    /**
     * @param problem the failure to show, also when older data stays on screen.
     */
    public record View(Phase phase, Data data, FriendService.Problem problem, boolean refreshing) {}

    /** @param problem a lookup or accept failure, or null. */
    public record InviteResult(Realm realm, String ownerName, boolean member, FriendService.Problem problem) {}

    private final Social social;
    private final Supplier<Account> account;
    /** Friend names and xuids decorate the Realms list. */
    private final Supplier<FriendsList> friends;
    private final LongSupplier clock;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, RealmsList.Owner> owners = new ConcurrentHashMap<>();

    /** Written on the main thread; read from anywhere. */
    private volatile View view = new View(Phase.LOADING, null, null, false);

    private String key;
    /** Bumped per account change — in-flight results of the old account are ignored. */
    private long generation;
    /**
     * Half of Long.MIN_VALUE means "never started": now minus it stays positive without
     * overflowing, so the first tick always starts, and adding a gap to it in manualWaitMs cannot
     * overflow either.
     */
    private long lastStartMs = Long.MIN_VALUE / 2;
    /**
     * Same "never" value as lastStartMs, for the same overflow reason.
     */
    private long lastManualMs = Long.MIN_VALUE / 2;
    /**
     * 0 means not held; any time before now also counts as not held.
     */
    private long heldUntilMs;

    private RealmsApi.VersionChoice version;
    private long versionAtMs;

    /** The realm id handed back by the last join, taken once. */
    private Long pendingStories;

    public RealmsService(Social social, Supplier<Account> account, Supplier<FriendsList> friends) {
        this(social, account, friends, System::currentTimeMillis);
    }

    RealmsService(Social social, Supplier<Account> account, Supplier<FriendsList> friends, LongSupplier clock) {
        this.social = social;
        this.account = account;
        this.friends = friends;
        this.clock = clock;
    }

    public View view() {
        return view;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** The list built from the current data, or null while there is none. */
    public RealmsList list(FriendsList friendsList) {
        Data data = view.data();
        if (data == null) return null;
        return RealmsList.build(data.selfXuid(), data.realms(), data.live(),
                friendsList, data.owners(), data.fetchedAtMs());
    }

    /** Keeps the list fresh while an account is selected, never while held. */
    public void tick() {
        syncAccount();
        // No automatic start while a refresh is running or no account is selected.
        if (view.phase() == Phase.NO_ACCOUNT || view.refreshing()) return;
        long now = clock.getAsLong();
        // A rate-limit hold blocks automatic refreshes until it ends.
        if (now < heldUntilMs) return;
        // A failure without data is not retried automatically here.
        if (view.data() == null && (view.phase() == Phase.ERROR || view.phase() == Phase.UNAVAILABLE)) return;
        // Refreshes at most every AUTO_MS, counted from the last start of any kind.
        if (now - lastStartMs >= AUTO_MS) start(false);
    }

    /** When shown: loads if there is no data or it is stale, unless held. */
    public void shown() {
        syncAccount();
        if (view.phase() == Phase.NO_ACCOUNT || view.refreshing() || clock.getAsLong() < heldUntilMs) return;
        Data data = view.data();
        // Reloads only when there is no data or it is at least STALE_MS old.
        if (data == null || clock.getAsLong() - data.fetchedAtMs() >= STALE_MS) start(false);
    }

    /** A manual refresh; returns false while it has to wait. */
    public boolean refresh() {
        syncAccount();
        if (view.phase() == Phase.NO_ACCOUNT || view.refreshing() || manualWaitMs() > 0L) return false;
        // Recorded before start so the gap counts from this refresh.
        lastManualMs = clock.getAsLong();
        start(true);
        return true;
    }

    /** What the refresh button needs: 0 = ready now. A failing view uses the shorter retry interval. */
    public long manualWaitMs() {
        long now = clock.getAsLong();
        long gap = view.problem() != null || view.phase() == Phase.ERROR || view.phase() == Phase.UNAVAILABLE
                ? RETRY_GAP_MS : MANUAL_GAP_MS;
        // The wait ends at the later of the rate-limit hold and the newest start plus the gap.
        // Example: a manual refresh at 100_000 with no hold and no problem is ready again at
        // 115_000, so at 110_000 this returns 5_000.
        long after = Math.max(heldUntilMs, Math.max(lastManualMs, lastStartMs) + gap);
        return Math.max(0L, after - now);
    }

    /** Follows the selected account: a change drops everything bound to the old one. */
    public void syncAccount() {
        Account selected = account.get();
        XboxCredentials creds = selected == null ? null : XboxCredentials.of(selected);
        // Accounts without a xuid fall back to their uuid.
        String next = creds == null ? null
                : creds.xuid() == null || creds.xuid().isBlank() ? "account:" + selected.uuid() : creds.xuid();
        if (next == null) {
            // Already without an account: no second reset or publish.
            if (view.phase() == Phase.NO_ACCOUNT) return;
            key = null;
            // Invalidates every in-flight result of the old account.
            generation += 1L;
            reset();
            publish(new View(Phase.NO_ACCOUNT, null, null, false));
            return;
        }
        // The same account keeps its data, hold and version.
        if (next.equals(key)) return;
        key = next;
        generation += 1L;
        reset();
        publish(new View(Phase.LOADING, null, null, false));
    }

    private void reset() {
        heldUntilMs = 0L;
        lastStartMs = Long.MIN_VALUE / 2;
        lastManualMs = Long.MIN_VALUE / 2;
        version = null;
        versionAtMs = 0L;
        pendingStories = null;
        owners.clear();
    }

    /** The client version of the current data, or null. */
    public RealmsApi.VersionChoice version() {
        Data data = view.data();
        return data == null ? null : data.version();
    }

    /** A row for a Realm: from the current list, else built on its own. */
    public RealmsList.Row rowFor(Realm realm, FriendsList friendsList) {
        RealmsList current = list(friendsList);
        RealmsList.Row row = current == null ? null : current.find(realm.id());
        // A Realm not in the list yet gets a standalone row built the same way.
        if (row != null) return row;
        Account selected = account.get();
        XboxCredentials creds = selected == null ? null : XboxCredentials.of(selected);
        // A snapshot of the owners, with the current time as its fetch time.
        return RealmsList.build(creds == null ? null : creds.xuid(), List.of(realm), null,
                friendsList, Map.copyOf(owners), clock.getAsLong()).rows().getFirst();
    }

    /** The joiner for a row; falls back to the newest client version when none is usable. */
    public RealmJoin join(RealmsList.Row row) {
        RealmsApi.VersionChoice choice = version();
        if (choice == null || !choice.usable()) {
            // Fallback when the current data has no usable version, e.g. before the first load or
            // after a failure.
            choice = new RealmsApi.VersionChoice(RealmsApi.CLIENT_VERSIONS.getFirst(),
                    RealmsApi.protocolOf(RealmsApi.CLIENT_VERSIONS.getFirst()), false);
        }
        // Captured so a join finishing after an account change cannot hand the old account's realm
        // id to the new one.
        long ticket = generation;
        return new RealmJoin(social, row, choice, id -> social.mainThread().execute(() -> {
            if (ticket == generation) pendingStories = id;
        }));
    }

    /** Takes the pending realm id once. */
    public Long takePendingStories() {
        Long id = pendingStories;
        pendingStories = null;
        return id;
    }

    private void start(boolean manual) {
        Account selected = account.get();
        XboxCredentials creds = selected == null ? null : XboxCredentials.of(selected);
        if (creds == null) return;
        long started = clock.getAsLong();
        lastStartMs = started;
        long ticket = generation;
        // The cached version is used only while younger than VERSION_KEEP_MS; one chosen at 0 is
        // chosen again by a start at 600_000.
        RealmsApi.VersionChoice cached = version != null && started - versionAtMs < VERSION_KEEP_MS
                ? version : null;
        Set<String> friendXuids = friendXuids();
        Phase shown = view.data() == null ? Phase.LOADING : view.phase();
        // Keeps the shown data while refreshing.
        publish(new View(shown, view.data(), view.data() == null ? null : view.problem(), true));
        DebugStats.inc(manual ? "social.realms.list.manualRefreshes" : "social.realms.list.refreshes");
        social.executor().execute(() -> {
            // Runs on the executor; the result is applied on the main thread, where all fields
            // except view are read and written.
            Result result = fetch(creds, cached, friendXuids, started);
            social.mainThread().execute(() -> finish(ticket, result));
        });
    }

    /** The friends' xuids, snapshotted — decides which owners need a profile lookup. */
    private Set<String> friendXuids() {
        Set<String> xuids = new LinkedHashSet<>();
        FriendsList list = friends.get();
        if (list == null) return xuids;
        // Every section counts; a xuid listed in more than one is kept once.
        for (List<FriendsList.Row> section : List.of(list.joinable(), list.online(), list.offline())) {
            for (FriendsList.Row row : section) xuids.add(row.friend().xuid());
        }
        return xuids;
    }

    private record Result(Data data, RealmsApi.VersionChoice version, FriendService.Problem problem,
                          boolean unavailable, long holdUntilMs) {}

    private Result fetch(XboxCredentials creds, RealmsApi.VersionChoice cached, Set<String> friendXuids,
                         long started) {
        RateBudget budget = social.budget(creds);
        RealmsApi api = social.realms();
        RealmsApi.VersionChoice choice = cached;
        try {
            if (choice == null) choice = api.chooseVersion(creds, budget);
            if (!choice.usable()) {
                String key = choice.outdated() ? "talrorix.social.realms.state.unavailable"
                        : "talrorix.social.realms.state.version_unknown";
                return new Result(null, choice, FriendService.Problem.of(key), true, 0L);
            }
            List<Realm> realms = new ArrayList<>(api.worlds(creds, budget, choice.clientVersion()));
            Map<Long, java.util.List<String>> live = null;
            try {
                live = api.livePlayers(creds, budget, choice.clientVersion());
            } catch (IOException | RuntimeException e) {
                // Live players are optional; the list loads without them.
                DebugStats.inc("social.realms.list.liveFailures");
                Talrorix.LOG.debug("Loading who is online on Realms failed: {}", e.toString());
            }
            // Own open Realms the live report missed get their players from a detail fetch, at most
            // MAX_OWNED_DETAILS of them.
            int details = 0;
            for (int i = 0; i < realms.size() && details < MAX_OWNED_DETAILS; i++) {
                Realm realm = realms.get(i);
                // Only open Realms the account itself owns get a detail fetch.
                if (creds.xuid() == null || !creds.xuid().equals(realm.ownerXuid()) || !realm.open()) continue;
                if (live != null && live.containsKey(realm.id())) continue; // the report covered it
                // Counted before the request, so failing detail fetches still use up the
                // MAX_OWNED_DETAILS budget.
                details += 1;
                try {
                    Realm detail = api.world(creds, budget, choice.clientVersion(), realm.id());
                    realms.set(i, realm.withPlayers(detail.players() == null ? List.of() : detail.players()));
                } catch (IOException | RuntimeException e) {
                    Talrorix.LOG.debug("Loading an own Realm's players failed: {}", e.toString());
                }
            }
            resolveOwners(creds, budget, realms, friendXuids);
            // Live reports win over the players a Realm carries when counting who is online.
            Map<String, RealmsList.Owner> known = new HashMap<>(owners);
            int online = 0;
            for (Realm realm : realms) {
                // A Realm the live report covers counts by that report, even when its list is
                // empty.
                List<String> players = live != null && live.containsKey(realm.id())
                        ? live.get(realm.id()) : realm.players();
                if (players != null && !players.isEmpty()) online += 1;
            }
            Talrorix.LOG.info("Realms: {} Realms, {} with players online", realms.size(), online);
            return new Result(new Data(creds.xuid(), List.copyOf(realms), live, Map.copyOf(known),
                    choice, clock.getAsLong()), choice, null, false, 0L);
        } catch (RealmsException e) {
            // The failed choice reaches finish as null, which clears the stored version.
            if (e.unknownClientVersion()) choice = null; // re-select next time
            return new Result(null, choice, problem(e), false,
                    e.rateLimited() ? clock.getAsLong() + Math.max(1_000L, e.retryAfterMs()) : 0L);
        } catch (IOException | RuntimeException e) {
            return new Result(null, choice, problem(e), false, 0L);
        }
    }

    /** Looks up names for owners who are neither self, friends nor already known. */
    private void resolveOwners(XboxCredentials creds, RateBudget budget, List<Realm> realms,
                               Set<String> friendXuids) {
        List<String> unknown = new ArrayList<>();
        for (Realm realm : realms) {
            String owner = realm.ownerXuid();
            // Owners already named or already queued are skipped, so each xuid is asked for once.
            if (owner == null || owner.equals(creds.xuid()) || friendXuids.contains(owner)
                    || owners.containsKey(owner) || unknown.contains(owner)) {
                continue;
            }
            unknown.add(owner);
        }
        // Nothing to name: no request is made.
        if (unknown.isEmpty()) return;
        try {
            owners.putAll(PeopleHub.profiles(social.http(), creds, budget, unknown));
        } catch (IOException | RuntimeException e) {
            DebugStats.inc("social.realms.list.ownerFailures");
            Talrorix.LOG.debug("Naming Realm owners failed: {}", e.toString());
        }
    }

    private void finish(long ticket, Result result) {
        // A result of an older account must not overwrite the state its reset cleared.
        if (ticket != generation) return; // account changed meanwhile — its reset stands
        // A hold only ever extends; a later, shorter Retry-After cannot shorten an earlier one.
        if (result.holdUntilMs() > 0L) heldUntilMs = Math.max(heldUntilMs, result.holdUntilMs());
        if (result.version() != null && result.version().usable()) {
            // Compared by reference: reusing the cached choice keeps its original time, so
            // VERSION_KEEP_MS counts from when the version was first chosen, not from each
            // refresh.
            if (version != result.version()) versionAtMs = clock.getAsLong();
            version = result.version();
        } else if (result.version() == null) {
            version = null; // choose again next time
        }
        if (result.data() != null) {
            DebugStats.note("social.realms.list.size", String.valueOf(result.data().realms().size()));
            publish(new View(Phase.READY, result.data(), null, false));
            return;
        }
        if (result.unavailable()) {
            // Dropping the version makes the next refresh choose it again.
            version = null;
            // An unavailable service drops any older data instead of keeping it.
            publish(new View(Phase.UNAVAILABLE, null, result.problem(), false));
            return;
        }
        DebugStats.inc("social.realms.list.failures");
        Data old = view.data();
        // With older data the view stays READY and shows the problem beside it; only a failure
        // without data becomes ERROR.
        publish(new View(old == null ? Phase.ERROR : Phase.READY, old, result.problem(), false));
    }

    /** Looks up an invite code without accepting it. */
    public void lookUp(String code, Consumer<InviteResult> done) {
        invite(code, false, done);
    }

    public void accept(String code, Consumer<InviteResult> done) {
        invite(code, true, done);
    }

    private void invite(String code, boolean accept, Consumer<InviteResult> done) {
        Account selected = account.get();
        XboxCredentials creds = selected == null ? null : XboxCredentials.of(selected);
        if (creds == null) {
            done.accept(new InviteResult(null, null, false,
                    FriendService.Problem.of("talrorix.social.realms.invite.sign_in")));
            return;
        }
        long ticket = generation;
        // Membership snapshot for the "already there" branch that skips accept's request.
        Data data = view.data();
        Set<Long> member = new LinkedHashSet<>();
        if (data != null) data.realms().forEach(r -> member.add(r.id()));
        RealmsApi.VersionChoice cached = version;
        Set<String> friendXuids = friendXuids();
        social.executor().execute(() -> {
            InviteResult result = inviteNow(creds, code, accept, member, cached, friendXuids);
            social.mainThread().execute(() -> {
                // Results of a previous account are dropped and its callback is never called.
                if (ticket != generation) return;
                // A successful accept clears the refresh gaps and reloads the list.
                if (accept && result.problem() == null) {
                    DebugStats.inc("social.realms.invite.accepted");
                    // Clearing both times lets the reload below start at once and makes the
                    // refresh gap count from it.
                    lastStartMs = Long.MIN_VALUE / 2;
                    lastManualMs = Long.MIN_VALUE / 2;
                    // A refresh already running is not restarted, even if it began before the
                    // accept.
                    if (!view.refreshing()) start(true);
                }
                if (result.problem() != null) DebugStats.inc("social.realms.invite.failures");
                done.accept(result);
            });
        });
    }

    private InviteResult inviteNow(XboxCredentials creds, String code, boolean accept,
                                   Set<Long> member, RealmsApi.VersionChoice cached, Set<String> friendXuids) {
        RateBudget budget = social.budget(creds);
        RealmsApi api = social.realms();
        try {
            RealmsApi.VersionChoice choice = cached != null && cached.usable()
                    ? cached : api.chooseVersion(creds, budget);
            if (!choice.usable()) {
                return new InviteResult(null, null, false, FriendService.Problem.of(choice.outdated()
                        ? "talrorix.social.realms.state.unavailable"
                        : "talrorix.social.realms.state.version_unknown"));
            }
            Realm realm = api.lookUp(creds, budget, choice.clientVersion(), code);
            // A Realm you own or are already in skips the accept request and reports member =
            // true.
            boolean already = member.contains(realm.id())
                    || (creds.xuid() != null && creds.xuid().equals(realm.ownerXuid()));
            if (accept && !already) realm = api.accept(creds, budget, choice.clientVersion(), code);
            // Names the owner through the same lookup the list uses, so ownerName can find it.
            resolveOwners(creds, budget, List.of(realm), friendXuids);
            return new InviteResult(realm, ownerName(creds, realm), already, null);
        } catch (RealmsException e) {
            return new InviteResult(null, null, false, FriendService.Problem.of(inviteKey(e)));
        } catch (IOException | RuntimeException e) {
            Talrorix.LOG.debug("A Realm invite failed: {}", e.toString());
            return new InviteResult(null, null, false,
                    FriendService.Problem.of("talrorix.social.realms.invite.service"));
        }
    }

    /** The owner's name: from friends first, then from looked-up profiles. */
    private String ownerName(XboxCredentials creds, Realm realm) {
        String owner = realm.ownerXuid();
        if (owner == null) return null;
        FriendsList list = friends.get();
        if (list != null) {
            FriendsList.Row row = list.find(owner);
            if (row != null) return row.friend().fullName();
        }
        RealmsList.Owner known = owners.get(owner);
        return known == null ? null : known.name();
    }

    /**
     * Maps an invite failure to the key of its message; the first matching check wins.
     */
    static String inviteKey(RealmsException e) {
        // The order matters: a 404 wins over any error code, and 401 is checked before the rate
        // limit.
        if (e.status() == 404) return "talrorix.social.realms.invite.not_found";
        if (e.errorCode() == RealmsException.TOO_MANY_REALMS) return "talrorix.social.realms.invite.too_many";
        if (e.errorCode() == RealmsException.CLIENT_OUTDATED) return "talrorix.social.realms.state.unavailable";
        if (e.status() == 401) return "talrorix.social.realms.invite.sign_in";
        if (e.rateLimited()) return "talrorix.social.realms.invite.slow_down";
        if (e.status() == 403) return "talrorix.social.realms.invite.refused";
        if (e.noAnswer()) return "talrorix.social.realms.invite.network";
        return "talrorix.social.realms.invite.service";
    }

    /**
     * Opts a Realm in to Stories. One request, no list refetch.
     */
    public void optInStories(long realmId, Consumer<FriendService.Problem> done) {
        Account selected = account.get();
        XboxCredentials creds = selected == null ? null : XboxCredentials.of(selected);
        if (creds == null) {
            done.accept(FriendService.Problem.of("talrorix.social.realms.stories.failed"));
            return;
        }
        // The current version when usable, else the newest client version.
        RealmsApi.VersionChoice choice = version();
        // Falls back to the newest client version when no usable one is known.
        String clientVersion = choice != null && choice.usable() ? choice.clientVersion() : RealmsApi.CLIENT_VERSIONS.getFirst();
        social.executor().execute(() -> {
            FriendService.Problem problem = null;
            try {
                social.realms().optInStories(creds, social.budget(creds), clientVersion, realmId);
                DebugStats.inc("social.realms.stories.optIns");
            } catch (IOException | RuntimeException e) {
                Talrorix.LOG.debug("The Realm Stories opt-in failed: {}", e.toString());
                problem = FriendService.Problem.of("talrorix.social.realms.stories.failed");
            }
            // An effectively final copy for the main-thread lambda.
            FriendService.Problem outcome = problem;
            social.mainThread().execute(() -> done.accept(outcome));
        });
    }

    /**
     * Translates a failed load into the problem to show.
     */
    static FriendService.Problem problem(Throwable e) {
        if (e instanceof AccountException account) {
            // Account failures keep the account layer's own wording.
            return new FriendService.Problem(account.translationKey(), account.english(), List.of(), true);
        }
        if (e instanceof RealmsException realms) {
            if (realms.status() == 401) {
                return new FriendService.Problem("talrorix.social.realms.error.sign_in",
                        SocialText.english("talrorix.social.realms.error.sign_in"), List.of(), true);
            }
            if (realms.rateLimited()) {
                return FriendService.Problem.of("talrorix.social.realms.error.slow_down",
                        Math.max(1L, (realms.retryAfterMs() + 999L) / 1_000L));
            }
            if (realms.noAnswer()) return FriendService.Problem.of("talrorix.social.realms.error.network");
            if (realms.errorCode() == RealmsException.CLIENT_OUTDATED) {
                return FriendService.Problem.of("talrorix.social.realms.state.unavailable");
            }
            return FriendService.Problem.of("talrorix.social.realms.error.service", realms.status());
        }
        Talrorix.LOG.debug("Loading the Realms failed", e);
        // No status is known for a non-Realms failure, so "?" fills the status slot.
        return FriendService.Problem.of("talrorix.social.realms.error.service", "?");
    }

    private void publish(View next) {
        // Set before the listeners run, so each one reads the new view.
        view = next;
        for (Runnable listener : listeners) {
            // One failing listener must not stop the others or the caller; the copy-on-write list
            // also lets listeners add or remove themselves while this loop runs.
            try {
                listener.run();
            } catch (RuntimeException e) {
                Talrorix.LOG.error("A Realms listener failed", e);
            }
        }
    }
}
