/*
 * Lets a vanilla ServerData carry a Bedrock flag and a PeerRendezvous through accessor methods
 * that an implementing class supplies. The static readers accept any ServerData, including null,
 * and fall back to false or null, while setBedrock and the two entry builders cast to this
 * interface and so need the instance to implement it.
 */
package dev.talrorix.bridge;

import dev.talrorix.bedrock.PeerRendezvous;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/** Marks a {@link ServerData} as a Bedrock world and carries its rendezvous. */
public interface ServerDataExt {
	/**
	 * Fixed address strings given to the entries built below in place of a host name.
	 */
	String FRIEND_ADDRESS = "xbox-friend";
	String REALM_ADDRESS = "xbox-realm";

	boolean talrorix$isBedrock();

	void talrorix$setBedrock(boolean bedrock);

	PeerRendezvous talrorix$rendezvous();

	void talrorix$setRendezvous(PeerRendezvous rendezvous);

	static boolean isBedrock(final ServerData data) {
		// A pattern match on null is false, so null or plain ServerData counts as not Bedrock.
		return data instanceof ServerDataExt ext && ext.talrorix$isBedrock();
	}

	/**
	 * The unchecked cast throws ClassCastException for a ServerData that does not implement this
	 * interface.
	 */
	static void setBedrock(final ServerData data, final boolean bedrock) {
		((ServerDataExt) data).talrorix$setBedrock(bedrock);
	}

	static PeerRendezvous rendezvous(final ServerData data) {
		return data instanceof ServerDataExt ext ? ext.talrorix$rendezvous() : null;
	}

	/** A server-list entry for a friend's world, reached through the given rendezvous. */
	static ServerData friendEntry(final PeerRendezvous rendezvous) {
		// Rejects null up front so no entry is built without a way to reach it.
		if (rendezvous == null) throw new IllegalArgumentException("rendezvous");

		// getString resolves the name once, in the current language, using the English fallback
		// when the key is missing.
		final ServerData data = new ServerData(Component.translatableWithFallback("talrorix.bridge.friend_world", "Friend's world").getString(), FRIEND_ADDRESS, ServerData.Type.OTHER);
		((ServerDataExt) data).talrorix$setBedrock(true);
		((ServerDataExt) data).talrorix$setRendezvous(rendezvous);

		return data;
	}

	/** A server-list entry for a Realm, reached through the given rendezvous. */
	static ServerData realmEntry(final PeerRendezvous rendezvous) {
		if (rendezvous == null) throw new IllegalArgumentException("rendezvous");

		final ServerData data = new ServerData(Component.translatableWithFallback("talrorix.bridge.realm", "Realm").getString(), REALM_ADDRESS, ServerData.Type.OTHER);
		((ServerDataExt) data).talrorix$setBedrock(true);
		((ServerDataExt) data).talrorix$setRendezvous(rendezvous);

		return data;
	}
}
