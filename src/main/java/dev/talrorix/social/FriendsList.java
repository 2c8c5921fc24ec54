package dev.talrorix.social;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The friends list in three sections: friends in a joinable world, other online
 * friends, and offline friends.
 *
 * @param selfXuid the signed-in account: never listed, and its own worlds are skipped
 * @param selfName the signed-in account's gamertag
 */
public record FriendsList(String selfXuid, String selfName, List<Row> joinable, List<Row> online, List<Row> offline, boolean worldsKnown, long fetchedAtMs) {

	public record Row(Friend friend, FriendWorld world) {}

	/**
	 * Favorites come first, because false sorts before true. Names are compared
	 * case-insensitively, and the xuid breaks ties so the order is stable between fetches.
	 */
	private static final Comparator<Row> ORDER = Comparator.comparing((Row row) -> !row.friend().favorite())
		.thenComparing(row -> row.friend().fullName().toLowerCase(Locale.ROOT))
		.thenComparing(row -> row.friend().xuid());

	public int size() {
		return this.joinable.size() + this.online.size() + this.offline.size();
	}

	public boolean isEmpty() {
		return this.size() == 0;
	}

	/** This friend's row, wherever it landed; null for someone not on the list. */
	public Row find(final String xuid) {
		for (final List<Row> section : List.of(this.joinable, this.online, this.offline)) {
			for (final Row row : section) {
				if (row.friend().xuid().equals(xuid)) {
					return row;
				}
			}
		}
		return null;
	}

	public static FriendsList build(final String selfXuid, final String selfName, final List<Friend> friends, final List<ActivityHandle> handles, final long nowMs) {
		// One entry per account; the player is not listed.
		final Map<String, Friend> byXuid = new HashMap<>();
		for (final Friend friend : friends) {
			if (!friend.xuid().equals(selfXuid)) {
				// The first entry for an account wins, and later duplicates are dropped.
				byXuid.putIfAbsent(friend.xuid(), friend);
			}
		}

		final Map<String, FriendWorld> worlds = new HashMap<>();
		if (handles != null) {
			for (final ActivityHandle handle : current(handles, selfXuid)) {
				// A host who is the player's friend makes a world not count as friend-of-a-friend.
				final FriendWorld world = FriendWorld.of(handle, byXuid.containsKey(handle.hostXuid()));
				// A friend in two worlds keeps the better of the two.
				worlds.merge(handle.ownerXuid(), world, FriendsList::better);
			}
		}

		final List<Row> joinable = new ArrayList<>();
		final List<Row> online = new ArrayList<>();
		final List<Row> offline = new ArrayList<>();
		final Set<String> placed = new HashSet<>();

		for (final Friend friend : byXuid.values()) {
			final FriendWorld world = worlds.get(friend.xuid());
			final Row row = new Row(friend, world);
			placed.add(friend.xuid());
			// A friend with a world that is not listed as joinable goes to the online section,
			// even when their presence reads offline.
			if (world != null && world.listedAsJoinable()) {
				joinable.add(row);
			} else if (world == null && !friend.presence().online()) {
				offline.add(row);
			} else {
				online.add(row);
			}
		}

		// A world owner missing from the friends list gets a row of its own when it hosts the world and has a name.
		for (final Map.Entry<String, FriendWorld> entry : worlds.entrySet()) {
			if (placed.contains(entry.getKey())) {
				continue;
			}
			final FriendWorld world = entry.getValue();
			// Owners who do not host the world, or who have no host name to show, are left out.
			if (!world.ownerXuid().equals(world.hostXuid()) || world.hostName() == null) {
				continue;
			}
			final Row row = new Row(
				new Friend(entry.getKey(), world.hostName(), "", null, Friend.Presence.ONLINE, "", false, true),
				world
			);
			if (world.listedAsJoinable()) {
				joinable.add(row);
			} else {
				online.add(row);
			}
		}

		joinable.sort(ORDER);
		online.sort(ORDER);
		offline.sort(ORDER);
		// worldsKnown is false only when no worlds were available at all, fresh or reused.
		return new FriendsList(selfXuid, selfName, List.copyOf(joinable), List.copyOf(online), List.copyOf(offline), handles != null, nowMs);
	}

	/**
	 * Settles the Realm rows against the account's Realm memberships: a Realm the account
	 * is not a member of, or that is not among {@code joinableIds}, gets a reason and
	 * moves to the online section; the others become joinable. Returns this list when
	 * {@code memberIds} is null or there are no Realm rows.
	 */
	public FriendsList withRealms(final Set<String> memberIds, final Set<String> joinableIds) {
		// Null member ids mean the memberships are unknown, so Realm rows keep their REALM reason.
		if (memberIds == null) {
			return this;
		}
		// Without joinable ids, every Realm the account is a member of reads as unavailable.
		final Set<String> joinableRealms = joinableIds == null ? Set.of() : joinableIds;
		final List<Row> joinable = new ArrayList<>();
		final List<Row> online = new ArrayList<>();
		var changed = false;
		// Offline rows carry no world, so only these two sections can hold Realm rows.
		for (final List<Row> section : List.of(this.joinable, this.online)) {
			for (final Row row : section) {
				final FriendWorld world = row.world();
				if (world != null && world.onRealm()) {
					changed = true;
					// Every Realm row is judged again from its realmId alone, so calling this
					// again with new ids settles the rows afresh.
					final FriendWorld.Unjoinable why = !memberIds.contains(world.realmId()) ? FriendWorld.Unjoinable.REALM_NOT_MEMBER
						: joinableRealms.contains(world.realmId()) ? null : FriendWorld.Unjoinable.REALM_UNAVAILABLE;
					final Row moved = new Row(row.friend(), world.withWhy(why));
					(why == null ? joinable : online).add(moved);
				} else {
					(section == this.joinable ? joinable : online).add(row);
				}
			}
		}
		if (!changed) {
			return this;
		}
		joinable.sort(ORDER);
		online.sort(ORDER);
		return new FriendsList(this.selfXuid, this.selfName, List.copyOf(joinable), List.copyOf(online), this.offline, this.worldsKnown, this.fetchedAtMs);
	}

	/**
	 * The handles worth showing: not closed, not owned by the player, and belonging
	 * to the newest "MinecraftLobby" session of their host that the player does not host.
	 */
	static List<ActivityHandle> current(final List<ActivityHandle> handles, final String selfXuid) {
		// The newest lobby session per host.
		final Map<String, ActivityHandle> newestPerHost = new HashMap<>();
		for (final ActivityHandle handle : handles) {
			// Sessions the player owns or hosts never become a host's newest session.
			if (handle.closed() || handle.ownerXuid().equals(selfXuid) || handle.hostXuid().equals(selfXuid)) {
				continue;
			}
			if (!"MinecraftLobby".equalsIgnoreCase(handle.templateName())) {
				continue;
			}
			// On equal or missing times, the handle seen first is kept.
			newestPerHost.merge(
				handle.hostXuid(), handle,
				(a, b) -> newer(b, a) ? b : a
			);
		}
		final List<ActivityHandle> kept = new ArrayList<>();
		for (final ActivityHandle handle : handles) {
			final ActivityHandle newest = newestPerHost.get(handle.hostXuid());
			// All handles of the host's newest session name are kept, compared case-insensitively.
			// Hosts without a kept lobby drop out.
			if (newest != null && newest.sessionName().equalsIgnoreCase(handle.sessionName()) && !handle.closed() && !handle.ownerXuid().equals(selfXuid)) {
				kept.add(handle);
			}
		}
		return kept;
	}

	private static boolean newer(final ActivityHandle a, final ActivityHandle b) {
		final Instant at = a.createTime();
		final Instant bt = b.createTime();
		// A handle without a time is never newer, and any timed handle beats an untimed one.
		if (at == null) {
			return false;
		}
		if (bt == null) {
			return true;
		}
		return at.isAfter(bt);
	}

	private static FriendWorld better(final FriendWorld a, final FriendWorld b) {
		// A world its owner hosts beats one hosted by someone else; a joinable one beats one that is not;
		// and the newer of two worlds beats the older.
		final boolean aHosts = a.ownerXuid().equals(a.hostXuid());
		final boolean bHosts = b.ownerXuid().equals(b.hostXuid());
		if (aHosts != bHosts) {
			return aHosts ? a : b;
		}
		if (a.joinable() != b.joinable()) {
			return a.joinable() ? a : b;
		}
		// An untimed world loses. Between equal times the first one, a, is kept.
		if (a.createTime() == null) {
			return b;
		}
		if (b.createTime() == null) {
			return a;
		}
		return b.createTime().isAfter(a.createTime()) ? b : a;
	}
}
