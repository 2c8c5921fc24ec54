package dev.talrorix.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The Realms list: every fetched world as a row, in precedence order — joinable worlds
 * with players first, expired last.
 *
 * <p>Each row states the friends on that world, from the live player ids and the
 * friends' presence, the online count, the owner's display fields and the reason it
 * will not join, if any.
 */
public record RealmsList(List<RealmsList.Row> rows, long fetchedAtMs) {

    /** Why a row will not join; null where it will. */
    public enum Why {
        EXPIRED("talrorix.social.realms.why.expired"),
        CLOSED("talrorix.social.realms.why.closed"),
        VERSION("talrorix.social.realms.why.version"),
        FULL("talrorix.social.realms.why.full");

        public final String key;

        Why(String key) {
            this.key = key;
        }
    }

    /** An owner's resolved display fields: name and picture. */
    public record Owner(String name, String picture) {}

    /**
     * One row. Everything the tiles render is precomputed here, and {@link #realm()}
     * carries the id the row is addressed by.
     */
    public record Row(Realm realm, String ownerName, String ownerPicture, boolean owned,
                      int online, List<String> friendsHere, Why why) {

        public Row {
            // List.copyOf rejects a null list or null elements, so every name passed in must be
            // non-null.
            friendsHere = List.copyOf(friendsHere);
        }

        public boolean joinable() {
            return why == null;
        }

        /**
         * The row's key: the realm id behind a {@code realm:} prefix.
         */
        public String key() {
            return "realm:" + realm.id();
        }
    }

    /** Every row the list states, joinable and not. */
    public int size() {
        return rows.size();
    }

    /** The row addressed by {@code realmId}, null where it is not listed. */
    public Row find(long realmId) {
        for (Row row : rows) {
            if (row.realm().id() == realmId) return row;
        }
        return null;
    }

    /** The row for a decimal id of up to 18 digits, null where the string is not a
     * listed realm. */
    public Row find(String realmId) {
        // Up to 18 digits always fits in a long, so parseLong cannot overflow. Leading zeros are
        // allowed: "007" finds realm 7.
        if (realmId == null || !realmId.matches("\\d{1,18}")) return null;
        return find(Long.parseLong(realmId));
    }

    /** Every listed id as a decimal string, in list order. */
    public Set<String> ids() {
        Set<String> ids = new LinkedHashSet<>();
        for (Row row : rows) ids.add(Long.toString(row.realm().id()));
        return ids;
    }

    /** The ids of the joinable rows, in list order. */
    public Set<String> joinableIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Row row : rows) {
            if (row.joinable()) ids.add(Long.toString(row.realm().id()));
        }
        return ids;
    }

    /**
     * Assemble a list from the endpoints' answers and the friend list.
     *
     * @param live per-realm online player ids, keyed by id; where it is null or has no
     *             entry for a realm, that realm's own player list is used
     * @param owners resolved owner names by xuid; an owner absent here as well as from
     *             the friend list leaves the row unnamed
     */
    public static RealmsList build(String selfXuid, List<Realm> realms,
            Map<Long, List<String>> live, FriendsList friends, Map<String, Owner> owners, long nowMs) {
        Map<String, Friend> friendByXuid = new HashMap<>();
        Map<String, List<String>> friendsOnRealm = new HashMap<>();
        if (friends != null) {
            // A friend listed in more than one section keeps the entry from the last section
            // walked.
            for (List<FriendsList.Row> section : List.of(friends.joinable(), friends.online(), friends.offline())) {
                for (FriendsList.Row row : section) {
                    friendByXuid.put(row.friend().xuid(), row.friend());
                    String realmId = row.world() == null ? null : row.world().realmId();
                    if (realmId != null) {
                        // Presence names realms by string id. These are matched below against the
                        // decimal form of the realm id.
                        friendsOnRealm.computeIfAbsent(realmId, k -> new ArrayList<>()).add(row.friend().xuid());
                    }
                }
            }
        }

        List<Row> rows = new ArrayList<>();
        for (Realm realm : realms) {
            // A live entry takes precedence over the player list the realm itself reports.
            List<String> online = live == null ? null : live.get(realm.id());
            if (online == null) online = realm.players();

            // Friends among the online players, then friends whose presence names this
            // realm; the names are sorted afterwards.
            LinkedHashSet<String> here = new LinkedHashSet<>();
            if (online != null) {
                for (String xuid : online) {
                    if (friendByXuid.containsKey(xuid)) here.add(xuid);
                }
            }
            // The set keeps a friend who is both online and named by presence from appearing
            // twice.
            here.addAll(friendsOnRealm.getOrDefault(Long.toString(realm.id()), List.of()));
            List<String> names = new ArrayList<>();
            for (String xuid : here) {
                Friend friend = friendByXuid.get(xuid);
                if (friend != null) names.add(friend.fullName());
            }
            names.sort(String.CASE_INSENSITIVE_ORDER);

            // -1 means unknown: no player list and no friends seen here. Otherwise the larger
            // count wins, because presence can name friends the list lacks: 3 players with 5
            // friends present gives 5.
            int count = online == null ? (here.isEmpty() ? -1 : here.size())
                    : Math.max(online.size(), here.size());
            boolean owned = selfXuid != null && selfXuid.equals(realm.ownerXuid());
            String ownerName = null;
            String ownerPicture = null;
            // The friend list is tried before the owners map. An owner found in neither leaves
            // both fields null.
            Friend ownerFriend = realm.ownerXuid() == null ? null : friendByXuid.get(realm.ownerXuid());
            if (ownerFriend != null) {
                ownerName = ownerFriend.fullName();
                ownerPicture = ownerFriend.pictureUrl();
            } else if (realm.ownerXuid() != null && owners != null && owners.get(realm.ownerXuid()) != null) {
                Owner owner = owners.get(realm.ownerXuid());
                ownerName = owner.name();
                ownerPicture = owner.picture();
            }
            // The reason is computed from the same count the row shows, so an unknown count of -1
            // never reads as full.
            rows.add(new Row(realm, ownerName, ownerPicture, owned, count, names, why(realm, owned, count)));
        }
        rows.sort(ORDER);
        return new RealmsList(List.copyOf(rows), nowMs);
    }

    /** The strongest reason {@code realm} will not join, expiry first; null where it
     * will. */
    static Why why(Realm realm, boolean owned, int online) {
        // The checks run in a fixed order, so an expired realm reports EXPIRED even if it is also
        // closed or full.
        if (realm.expired()) return Why.EXPIRED;
        if (!realm.open()) return Why.CLOSED;
        if (!realm.compatible()) return Why.VERSION;
        // The owner is never shown as locked out of their own full world.
        if (!owned && realm.maxPlayers() > 0 && online >= realm.maxPlayers()) return Why.FULL;
        return null;
    }

    private static int rank(Row row) {
        // Joinable rows with players rank 0, and empty or unknown ones rank 1. Unjoinable rows run
        // from FULL at 2 to EXPIRED at 5.
        if (row.why() == null) return row.online() > 0 ? 0 : 1;
        return switch (row.why()) {
            case EXPIRED -> 5;
            case CLOSED -> 4;
            case VERSION -> 3;
            case FULL -> 2;
        };
    }

    /**
     * Ties fall back to the lowercased name, where a null name sorts as "", and then to the id, so
     * the order is total and stable across fetches.
     */
    private static final Comparator<Row> ORDER = Comparator.comparingInt(RealmsList::rank)
            .thenComparing(row -> row.realm().name() == null ? "" : row.realm().name().toLowerCase(Locale.ROOT))
            .thenComparingLong(row -> row.realm().id());
}
