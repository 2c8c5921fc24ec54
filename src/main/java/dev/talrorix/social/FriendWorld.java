package dev.talrorix.social;

import dev.talrorix.bedrock.BedrockVersion;

import java.time.Instant;

/**
 * A world a friend is in, with whether and why not it can be joined.
 *
 * @param handleId the activity handle id
 * @param realmId  the Realm id when the world is on a Realm; null otherwise
 */
public record FriendWorld(String handleId, String sessionName, String ownerXuid, String hostXuid, String hostName, String worldName, String gameMode,
	boolean hardcore, String version, int protocol, int players, int capacity, boolean friendOfFriend, ConnectionChoice connection, Unjoinable why,
	Instant createTime, boolean featured, String realmId) {

	/** Without a Realm id. */
	public FriendWorld(final String handleId, final String sessionName, final String ownerXuid, final String hostXuid, final String hostName, final String worldName, final String gameMode,
		final boolean hardcore, final String version, final int protocol, final int players, final int capacity, final boolean friendOfFriend, final ConnectionChoice connection,
		final Unjoinable why, final Instant createTime, final boolean featured) {
		// Defaults: not featured, no Realm.
		this(handleId, sessionName, ownerXuid, hostXuid, hostName, worldName, gameMode, hardcore, version, protocol, players, capacity, friendOfFriend, connection, why, createTime, featured, null);
	}

	/** Without the featured flag and a Realm id. */
	public FriendWorld(final String handleId, final String sessionName, final String ownerXuid, final String hostXuid, final String hostName, final String worldName, final String gameMode,
		final boolean hardcore, final String version, final int protocol, final int players, final int capacity, final boolean friendOfFriend, final ConnectionChoice connection,
		final Unjoinable why, final Instant createTime) {
		// Defaults: not featured, no Realm.
		this(handleId, sessionName, ownerXuid, hostXuid, hostName, worldName, gameMode, hardcore, version, protocol, players, capacity, friendOfFriend, connection, why, createTime, false, null);
	}

	/** Why a friend's world cannot be joined here, with its translation key. */
	public enum Unjoinable {
		/** A Realm, before membership is known. */
		REALM("talrorix.social.why.realm"),
		/** A Realm the signed-in account is not a member of. */
		REALM_NOT_MEMBER("talrorix.social.why.realm_not_member"),
		/** A Realm the account is a member of but that is not joinable now. */
		REALM_UNAVAILABLE("talrorix.social.why.realm_unavailable"),
		/** A featured server without a connection. */
		FEATURED("talrorix.social.why.featured"),
		/** A world that publishes no connection. */
		NO_CONNECTION("talrorix.social.why.no_connection"),
		/** A world opened in the editor. */
		EDITOR("talrorix.social.why.editor"),
		NO_MULTIPLAYER("talrorix.social.why.no_multiplayer"),
		INVITE_ONLY("talrorix.social.why.invite_only"),
		/** Only the host's friends may join (broadcast setting 2), and the host is not the player's friend. */
		FRIENDS_ONLY("talrorix.social.why.friends_only"),
		/** A protocol this client build does not support. */
		VERSION("talrorix.social.why.version"),
		CROSS_PLAY("talrorix.social.why.cross_play"),
		FULL("talrorix.social.why.full");

		public final String key;

		Unjoinable(final String key) {
			this.key = key;
		}
	}

	/** Whether the world can be joined. */
	public boolean joinable() {
		return this.why == null;
	}

	/** Whether this world is on a Realm. */
	public boolean onRealm() {
		return this.realmId != null;
	}

	/** This world with a different join verdict. */
	public FriendWorld withWhy(final Unjoinable why) {
		return new FriendWorld(this.handleId, this.sessionName, this.ownerXuid, this.hostXuid, this.hostName, this.worldName, this.gameMode, this.hardcore, this.version, this.protocol,
			this.players, this.capacity, this.friendOfFriend, this.connection, why, this.createTime, this.featured, this.realmId);
	}

	/**
	 * Whether the world goes in the joinable section: a Realm when it is joinable, any
	 * other world when it has a connection and is neither an unchecked Realm nor a
	 * featured server.
	 */
	public boolean listedAsJoinable() {
		if (this.onRealm()) {
			// A Realm starts as REALM, so it is listed as joinable only once withRealms clears the
			// reason.
			return this.why == null;
		}
		// Other worlds with a connection stay in the joinable section even when a reason such as
		// FULL or VERSION is set. The reason is shown there.
		return this.connection != null && this.why != Unjoinable.REALM && this.why != Unjoinable.FEATURED;
	}

	/**
	 * Builds the world from an activity handle. A world hosted by someone other than
	 * its owner is a friend-of-a-friend world unless {@code hostIsFriend}.
	 */
	static FriendWorld of(final ActivityHandle handle, final boolean hostIsFriend) {
		final WorldInfo world = handle.world();
		final String host = handle.hostXuid();
		// A world the owner hosts is never friend-of-a-friend, whoever the host's friends are.
		final boolean friendOfFriend = !host.equals(handle.ownerXuid()) && !hostIsFriend;

		// Occupancy prefers the world's own figures over the handle's member counts.
		final int players = world.players() >= 0 ? world.players() : handle.membersCount();
		final int capacity = world.capacity() > 0 ? world.capacity() : handle.maxMembersCount();

		return new FriendWorld(
			handle.id(), handle.sessionName(), handle.ownerXuid(), host,
			world.hostName(), world.worldName(), world.gameMode(), world.hardcore(),
			world.version(), world.protocol(), players, capacity, friendOfFriend,
			world.connection(), why(handle, friendOfFriend, players, capacity), handle.createTime(),
			world.featuredServer() != null, world.realmId()
		);
	}

	private static Unjoinable why(final ActivityHandle handle, final boolean friendOfFriend, final int players, final int capacity) {
		final WorldInfo world = handle.world();
		// The first matching reason wins. A Realm reports only REALM here, and its real verdict
		// comes from withRealms.
		if (world.realmId() != null) {
			return Unjoinable.REALM;
		}
		if (world.featuredServer() != null && world.connection() == null) {
			return Unjoinable.FEATURED;
		}
		if (world.connection() == null) {
			return Unjoinable.NO_CONNECTION;
		}
		if (world.editor()) {
			return Unjoinable.EDITOR;
		}
		if (world.broadcastSetting() == WorldInfo.NO_MULTIPLAYER) {
			return Unjoinable.NO_MULTIPLAYER;
		}
		// A "local" join restriction on the handle is treated like invite-only.
		if (world.inviteOnly() || "local".equalsIgnoreCase(handle.joinRestriction())) {
			return Unjoinable.INVITE_ONLY;
		}
		// Broadcast setting 2 admits only the host's friends.
		if (friendOfFriend && world.broadcastSetting() == WorldInfo.FRIENDS_ONLY) {
			return Unjoinable.FRIENDS_ONLY;
		}
		// A protocol of zero or below is unknown and is not rejected.
		if (world.protocol() > 0 && !BedrockVersion.isSupported(world.protocol())) {
			return Unjoinable.VERSION;
		}
		if (world.crossPlayDisabled()) {
			return Unjoinable.CROSS_PLAY;
		}
		// For example, 8 players out of a capacity of 8 is full. An unknown capacity never is.
		if (capacity > 0 && players >= capacity) {
			return Unjoinable.FULL;
		}
		// The session's own member cap.
		if (handle.maxMembersCount() > 0 && handle.membersCount() >= handle.maxMembersCount()) {
			return Unjoinable.FULL;
		}
		return null;
	}
}
