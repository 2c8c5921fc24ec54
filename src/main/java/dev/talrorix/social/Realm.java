/*
 * Parses Realms service JSON into immutable Realm records. parseList() reads the servers array and
 * parseOne() a single object; both go through parse(body, what) for the JSON and parse(JsonObject)
 * for each Realm. id() rejects ids that are not plain digits of usable length, clean() normalizes
 * text, and players() builds the online list. The compact constructor normalizes the state and
 * copies the player list on every construction, including the copy withPlayers() makes.
 */
package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One Realm as the Realms service describes it. Text fields are stripped and cut to {@link #MAX_NAME} characters, a
 * missing state reads as closed, and {@code players} holds the online players' ids, or null when the service sent none.
 */
public record Realm(
        long id,
        String name,
        String motd,
        String ownerXuid,
        String state,
        boolean expired,
        boolean expiredTrial,
        boolean gracePeriod,
        int daysLeft,
        String worldType,
        int maxPlayers,
        String activeVersion,
        String compatibility,
        List<String> players
) {
    /**
     * Compared against the state after the constructor has stripped and upper-cased it.
     */
    public static final String OPEN = "OPEN";
    public static final String CLOSED = "CLOSED";
    /**
     * Applies to every text field clean() handles, not only the name; a 100-character motd keeps
     * its first 64 characters.
     */
    static final int MAX_NAME = 64;

    /**
     * For example, " open " becomes "OPEN", and a null or blank state becomes CLOSED before the
     * same normalization.
     */
    public Realm {
        if (state == null || state.isBlank()) {
            state = CLOSED;
        }
        state = state.strip().toUpperCase(Locale.ROOT);
        if (players != null) {
            // The copy is unmodifiable, so later changes to the caller's list do not show in the
            // record.
            players = List.copyOf(players);
        }
    }

    /**
     * Only the exact normalized value OPEN counts, so any other state the service sends reads as
     * not open.
     */
    public boolean open() {
        return OPEN.equals(state);
    }

    public boolean compatible() {
        // An absent compatibility counts as compatible.
        return compatibility == null || compatibility.equalsIgnoreCase("COMPATIBLE");
    }

    /**
     * Passing null marks the online players as unknown rather than as nobody.
     */
    public Realm withPlayers(List<String> online) {
        return new Realm(id, name, motd, ownerXuid, state, expired, expiredTrial, gracePeriod, daysLeft,
                worldType, maxPlayers, activeVersion, compatibility, online);
    }

    /**
     * Returns null for a missing or unusable id, which parseList() skips and parseOne() turns into
     * an IOException; ownerUUID is read with the same unsigned-id rule as xuids.
     */
    static Realm parse(JsonObject json) {
        long id = id(json, "id");
        if (id <= 0) {
            return null;
        }
        return new Realm(
                id,
                clean(Json.string(json, "name")),
                clean(Json.string(json, "motd")),
                Json.unsignedId(json, "ownerUUID"),
                Json.string(json, "state", CLOSED),
                Json.bool(json, "expired", false),
                Json.bool(json, "expiredTrial", false),
                Json.bool(json, "gracePeriod", false),
                Json.integer(json, "daysLeft", 0),
                clean(Json.string(json, "worldType")),
                Json.integer(json, "maxPlayers", 0),
                clean(Json.string(json, "activeVersion")),
                clean(Json.string(json, "compatibility")),
                players(Json.array(json, "players")));
    }

    static Realm parseOne(String body) throws IOException {
        JsonElement root = parse(body, "Realm");
        // A root that is not an object is reported with the same missing-id message as an object
        // without an id.
        Realm realm = root.isJsonObject() ? parse(root.getAsJsonObject()) : null;
        if (realm == null) {
            throw new IOException("The Realms service described a Realm without an id");
        }
        return realm;
    }

    /**
     * Entries that are not objects or lack a valid id are dropped; an empty servers array gives an
     * empty list.
     */
    static List<Realm> parseList(String body) throws IOException {
        JsonElement root = parse(body, "Realms list");
        JsonArray servers = root.isJsonObject() ? Json.array(root.getAsJsonObject(), "servers") : null;
        if (servers == null) {
            throw new IOException("The Realms list has no servers");
        }
        List<Realm> realms = new ArrayList<>(servers.size());
        for (JsonElement element : servers) {
            if (!element.isJsonObject()) {
                continue;
            }
            Realm realm = parse(element.getAsJsonObject());
            if (realm != null) {
                realms.add(realm);
            }
        }
        return realms;
    }

    /**
     * The what text only shapes the message, e.g. "The Realms list is not JSON".
     */
    static JsonElement parse(String body, String what) throws IOException {
        try {
            return JsonParser.parseString(body == null ? "" : body);
        } catch (RuntimeException e) {
            throw new IOException("The " + what + " is not JSON", e);
        }
    }

    /**
     * Returns -1 when no digits are found or there are more than 18, so even a zero-padded
     * 19-character id is rejected; 18 nines stay below Long.MAX_VALUE, and "0" parses to 0, which
     * parse() rejects.
     */
    static long id(JsonObject json, String name) {
        String digits = Json.unsignedId(json, name);
        if (digits == null || digits.length() > 18) {
            return -1;
        }
        // Eighteen digits cannot overflow a long.
        return Long.parseLong(digits);
    }

    /** Online players by uuid, de-duplicated. Absent means we do not know who is here, not that nobody is. */
    static List<String> players(JsonArray array) {
        if (array == null) {
            return null;
        }
        List<String> online = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject player = element.getAsJsonObject();
            String xuid = Json.unsignedId(player, "uuid");
            // An entry without an online flag counts as online; repeated uuids keep only their
            // first position, so [a, b, a] gives [a, b].
            if (xuid != null && Json.bool(player, "online", true) && !online.contains(xuid)) {
                online.add(xuid);
            }
        }
        return online;
    }

    /**
     * Strips, turns empty text into null and cuts to MAX_NAME, e.g. "   " gives null.
     */
    static String clean(String value) {
        if (value == null) {
            return null;
        }
        String stripped = value.strip();
        if (stripped.isEmpty()) {
            return null;
        }
        return stripped.length() > MAX_NAME ? stripped.substring(0, MAX_NAME) : stripped;
    }
}
