package dev.talrorix.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * What a session's {@code custom} blob says about the world, read defensively.
 *
 * <p>Everything here comes from {@code custom}, which no other client has to
 * fill in honestly or completely, so each field may be missing.
 *
 * <p>Strings are trimmed and bounded. Sub-objects that should be values are
 * reduced to presence markers; they are not copied through.
 */
public record WorldInfo(
	String hostName,
	String ownerId,
	String worldName,
	String gameMode,
	String version,
	int protocol,
	int players,
	int capacity,
	int broadcastSetting,
	String joinability,
	boolean crossPlayDisabled,
	boolean hardcore,
	boolean editor,
	String realmId,
	String featuredServer,
	ConnectionChoice connection
) {
	/** Broadcast settings as the game numbers them. */
	public static final int NO_MULTIPLAYER = 0;
	public static final int INVITE_ONLY = 1;
	public static final int FRIENDS_ONLY = 2;
	public static final int FRIENDS_OF_FRIENDS = 3;
	public static final int PUBLIC = 4;

	/** The value of a number field that is missing. */
	public static final int UNKNOWN = -1;

	/**
	 * Builds the summary from the {@code custom} object, or an empty one when
	 * there is none.
	 */
	public static WorldInfo parse(JsonObject custom) {
		// A null object reads as empty: strings come out null, numbers UNKNOWN and flags false.
		JsonObject c = custom != null ? custom : new JsonObject();
		return new WorldInfo(
			clean(Json.string(c, "hostName")),
			Json.unsignedId(c, "ownerId"),
			clean(Json.string(c, "worldName")),
			// The game mode is read from the "worldType" key.
			clean(Json.string(c, "worldType")),
			clean(Json.string(c, "version")),
			Json.integer(c, "protocol", UNKNOWN),
			Json.integer(c, "MemberCount", UNKNOWN),
			Json.integer(c, "MaxMemberCount", UNKNOWN),
			Json.integer(c, "BroadcastSetting", UNKNOWN),
			clean(Json.string(c, "Joinability")),
			Json.bool(c, "CrossPlayDisabled", false),
			Json.bool(c, "isHardcore", false),
			Json.bool(c, "isEditorWorld", false),
			Json.unsignedId(c, "RealmId"),
			featured(c),
			ConnectionChoice.choose(c)
		);
	}

	/**
	 * The join nonce stored for the given XUID in {@code custom}, or
	 * {@code null} when there is none, it is blank, or it is longer than 256
	 * characters.
	 */
	public static String nonce(JsonObject custom, String xuid) {
		JsonObject nonces = Json.object(custom, "nonces");
		if (nonces == null || xuid == null) return null;
		String nonce = Json.string(nonces, xuid);
		if (nonce == null) return null;
		String trimmed = nonce.strip();
		// The 256 limit applies after strip, so surrounding whitespace is never counted or
		// returned.
		return trimmed.isEmpty() || trimmed.length() > 256 ? null : trimmed;
	}

	/** The {@code custom} object of a session, under {@code properties}. */
	public static JsonObject customOf(JsonObject session) {
		return Json.object(Json.object(session, "properties"), "custom");
	}

	/** Whether the game itself calls this world invite-only. */
	public boolean inviteOnly() {
		// Either signal alone is enough: a BroadcastSetting of 1 makes the world invite-only
		// whatever Joinability says.
		return broadcastSetting == INVITE_ONLY || "invite_only".equalsIgnoreCase(joinability);
	}

	/**
	 * The server the world forwards to, read from keys containing
	 * {@code thirdpartyserver} or {@code experiencejoinrequest}, any case.
	 *
	 * <p>Only a nonzero, non-false value counts. A value under a key containing
	 * {@code ip} is returned as it is; any other present value only marks that
	 * a server is set, as an empty string. {@code null} when nothing is set.
	 */
	private static String featured(JsonObject custom) {
		String found = null;
		for (Map.Entry<String, JsonElement> entry : custom.entrySet()) {
			// Locale.ROOT keeps the lowercasing independent of the default locale, so
			// "THIRDPARTYSERVER" still matches under a Turkish locale.
			String key = entry.getKey().toLowerCase(Locale.ROOT);
			if (!key.contains("thirdpartyserver") && !key.contains("experiencejoinrequest")) continue;
			JsonElement value = entry.getValue();
			if (value == null || value.isJsonNull()) continue;
			if (value.isJsonPrimitive()) {
				String text = value.getAsString().strip();
				if (text.isEmpty() || text.equals("0") || text.equalsIgnoreCase("false")) continue;
				// An ip value replaces whatever was found, so the last such key in iteration order
				// wins. Any other value sets "" only when nothing was found yet, so it never
				// erases an address. An object value likewise only marks presence, and only if it
				// has members.
				found = key.contains("ip") ? text : found == null ? "" : found;
			} else if (value.isJsonObject() && value.getAsJsonObject().size() > 0 && found == null) {
				found = "";
			}
		}
		return found;
	}

	private static String clean(String value) {
		if (value == null) return null;
		String trimmed = value.strip();
		if (trimmed.isEmpty()) return null;
		// Example: a 70-character name keeps its first 64 characters. A blank one becomes null,
		// like a missing one.
		return trimmed.length() > 64 ? trimmed.substring(0, 64) : trimmed;
	}
}
