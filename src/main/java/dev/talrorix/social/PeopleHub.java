/*
 * Loads the signed-in user's friends list and looks up display names and avatars for batches of
 * Xbox users, turning the JSON answers into Friend and RealmsList.Owner values. friends() sends a
 * GET tagged with the PEOPLE bucket, parse() walks the people array and person() builds each
 * Friend. profiles() posts up to 100 user ids with a fixed list of settings under the PROFILE
 * bucket, and parseProfiles() reads the answer. Both parsers turn an unparsable or wrongly shaped
 * body into an IOException and silently skip malformed entries. All members are static; the only
 * shared state is the immutable MINECRAFT_TITLES set.
 */
package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.talrorix.account.XboxCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The friends list, and profile lookups for up to one hundred Xbox users at a time.
 */
public final class PeopleHub {
    /**
     * Title ids that person() compares, as exact strings after stripping, against the TitleId of
     * each presence entry; an active entry with one of them sets inMinecraft.
     */
    static final Set<String> MINECRAFT_TITLES = Set.of(
            "1739947436", "1810924247",
            "896928775", "2047319603", "2044456598");

    /**
     * Only static members, so the private constructor keeps the class from being instantiated.
     */
    private PeopleHub() {
    }

    public static List<Friend> friends(XboxHttp http, XboxCredentials credentials, RateBudget budget) throws IOException {
        // The call is tagged with the PEOPLE bucket of the caller's RateBudget, so every caller
        // sharing that budget draws on the same limits.
        XboxHttp.Answer answer = http.send(credentials, budget, XboxHttp.Call.get(
                SocialEndpoints.FRIENDS, SocialEndpoints.PEOPLEHUB_CONTRACT, RateBudget.Bucket.PEOPLE));
        // A refused answer ends here with the exception answer.failure builds from the action
        // phrase, so parse() never sees an error body.
        if (!answer.ok()) {
            throw answer.failure("Loading the friends list");
        }
        return parse(answer.body());
    }

    /**
     * Public so that a friends body obtained elsewhere is parsed by the same rules as the one
     * friends() fetches.
     */
    public static List<Friend> parse(String body) throws IOException {
        JsonElement root;
        try {
            // A null body is parsed as an empty string; whether that fails or yields a non-object
            // root, the caller still gets an IOException.
            root = JsonParser.parseString(body == null ? "" : body);
        } catch (RuntimeException e) {
            throw new IOException("The friends list is not JSON", e);
        }
        // A root that is not an object, or one for which Json.array returns null, is treated as a
        // missing people list.
        JsonArray people = root.isJsonObject() ? Json.array(root.getAsJsonObject(), "people") : null;
        if (people == null) {
            throw new IOException("The friends list has no people");
        }
        List<Friend> friends = new ArrayList<>(people.size());
        for (JsonElement element : people) {
            // Non-object entries and entries person() rejects are dropped, so the list can be
            // shorter than people; an empty people array gives an empty list, not an error.
            if (!element.isJsonObject()) {
                continue;
            }
            Friend friend = person(element.getAsJsonObject());
            if (friend != null) {
                friends.add(friend);
            }
        }
        return friends;
    }

    /**
     * Names and avatars for the first hundred of the given Xbox users, keyed by xuid. Throws when the service refuses
     * the request.
     */
    public static Map<String, RealmsList.Owner> profiles(XboxHttp http, XboxCredentials credentials, RateBudget budget,
                                                         List<String> xuids) throws IOException {
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        // Only the first 100 xuids in list order are sent and the rest are ignored, so 250 ids
        // need three calls split by the caller.
        xuids.stream().limit(100L).forEach(ids::add);
        body.add("userIds", ids);
        JsonArray settings = new JsonArray();
        // These are the setting ids parseProfiles() reads back; a setting left out here can never
        // reach the name fallback chain.
        for (String setting : List.of("GameDisplayName", "GameDisplayPicRaw", "Gamertag", "ModernGamertag",
                "ModernGamertagSuffix", "UniqueModernGamertag")) {
            settings.add(setting);
        }
        body.add("settings", settings);
        // A POST of the JSON body with no extra headers, tagged with the PROFILE bucket rather
        // than PEOPLE.
        XboxHttp.Answer answer = http.send(credentials, budget, new XboxHttp.Call(
                "POST", SocialEndpoints.PROFILES, SocialEndpoints.PROFILE_BATCH_CONTRACT, body.toString(), Map.of(), RateBudget.Bucket.PROFILE));
        if (!answer.ok()) {
            throw answer.failure("Naming Xbox players");
        }
        return parseProfiles(answer.body());
    }

    // Name and avatar per user; the name is the first non-blank of the unique modern gamertag, the modern gamertag
    // with its suffix, the gamertag and the game display name.
    static Map<String, RealmsList.Owner> parseProfiles(String body) throws IOException {
        JsonElement root;
        try {
            root = JsonParser.parseString(body == null ? "" : body);
        } catch (RuntimeException e) {
            throw new IOException("The profiles are not JSON", e);
        }
        JsonArray users = root.isJsonObject() ? Json.array(root.getAsJsonObject(), "profileUsers") : null;
        if (users == null) {
            throw new IOException("The profiles answer has no profileUsers");
        }
        Map<String, RealmsList.Owner> owners = new HashMap<>();
        for (JsonElement element : users) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject user = element.getAsJsonObject();
            // Users without an id or a settings array are skipped, so requested xuids can be
            // missing from the map and callers must treat a missing key as unknown.
            String xuid = Json.unsignedId(user, "id");
            JsonArray values = Json.array(user, "settings");
            if (xuid == null || values == null) {
                continue;
            }
            // Blank values are dropped and the rest stripped; if an id repeats, the later value
            // replaces the earlier one.
            Map<String, String> byId = new HashMap<>();
            for (JsonElement value : values) {
                if (!value.isJsonObject()) {
                    continue;
                }
                String id = Json.string(value.getAsJsonObject(), "id");
                String text = Json.string(value.getAsJsonObject(), "value");
                if (id != null && text != null && !text.isBlank()) {
                    byId.put(id, text.strip());
                }
            }
            String modern = byId.get("ModernGamertag");
            String suffix = byId.get("ModernGamertagSuffix");
            // For example, ModernGamertag "Alex" with suffix "123" and no unique gamertag gives
            // "Alex#123", and without a suffix just "Alex".
            String name = firstNonBlank(
                    byId.get("UniqueModernGamertag"),
                    modern == null ? null : suffix == null ? modern : modern + "#" + suffix,
                    byId.get("Gamertag"),
                    byId.get("GameDisplayName"));
            // A user with no usable name is left out even when a picture was sent; the avatar
            // itself may be null.
            if (name != null) {
                owners.put(xuid, new RealmsList.Owner(name, byId.get("GameDisplayPicRaw")));
            }
        }
        return owners;
    }

    static Friend person(JsonObject person) {
        // Entries without a usable xuid are rejected, which makes parse() drop them.
        String xuid = Json.unsignedId(person, "xuid");
        if (xuid == null) {
            return null;
        }
        // Entries explicitly marked as not friends are skipped.
        if (!Json.bool(person, "isFriend", true)) {
            return null;
        }
        String modern = Json.string(person, "modernGamertag");
        // The suffix defaults to empty so that the strip() in the constructor call below never
        // meets null.
        String suffix = Json.string(person, "modernGamertagSuffix", "");
        String name;
        // A non-blank modern gamertag wins and keeps its suffix; otherwise the fallback runs
        // gamertag, then unique modern gamertag, then display name, an order unlike
        // parseProfiles(), and the suffix is cleared because it belongs only with the modern name.
        if (modern != null && !modern.isBlank()) {
            name = modern.strip();
        } else {
            name = firstNonBlank(
                    Json.string(person, "gamertag"),
                    Json.string(person, "uniqueModernGamertag"),
                    Json.string(person, "displayName"));
            suffix = "";
        }
        if (name == null) {
            // Without any name, the xuid stands in.
            name = xuid;
        }
        // Any single matching entry sets the flag; the loop does not stop early, but further
        // entries cannot clear it.
        boolean inMinecraft = false;
        JsonArray details = Json.array(person, "presenceDetails");
        if (details != null) {
            for (JsonElement entry : details) {
                if (!entry.isJsonObject()) {
                    continue;
                }
                JsonObject detail = entry.getAsJsonObject();
                // In Minecraft means an active presence entry for one of the Minecraft titles.
                String state = Json.string(detail, "State", "");
                String title = Json.string(detail, "TitleId", "").strip();
                // The state is lower-cased but not stripped, so "Active" matches while " active"
                // does not; the title id is stripped before the set lookup.
                if (state.toLowerCase(java.util.Locale.ROOT).equals("active") && MINECRAFT_TITLES.contains(title)) {
                    inMinecraft = true;
                }
            }
        }
        // Missing presence text becomes an empty string and a missing favourite flag becomes
        // false.
        return new Friend(
                xuid,
                name,
                suffix.strip(),
                Json.string(person, "displayPicRaw"),
                Friend.Presence.parse(Json.string(person, "presenceState")),
                Json.string(person, "presenceText", "").strip(),
                Json.bool(person, "isFavorite", false),
                inMinecraft);
    }

    /**
     * Returns the first value that is neither null nor blank, stripped, or null when every value
     * is null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.strip();
            }
        }
        return null;
    }
}
