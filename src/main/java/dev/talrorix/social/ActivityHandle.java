package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * One world a friend has published, as returned by the joinable worlds query.
 */
public record ActivityHandle(
        String id,
        /** The publisher's XUID. */
        String ownerXuid,
        /** The name of the session this advertisement points at. */
        String sessionName,
        String templateName,
        Instant createTime,
        boolean closed,
        String joinRestriction,
        int membersCount,
        int maxMembersCount,
        WorldInfo world
) {

    /**
     * Parses a joinable worlds query body. Entries that are not objects or cannot be used are
     * skipped rather than failing the whole list.
     *
     * @throws IOException if the body is not a handle list at all
     */
    public static List<ActivityHandle> parseQuery(String body) throws IOException {
        JsonElement root;
        try {
            // A null body is parsed as an empty string, so it ends in an IOException like any
            // other unusable body instead of a NullPointerException.
            root = JsonParser.parseString(body == null ? "" : body);
        } catch (RuntimeException e) {
            // Gson reports malformed input with unchecked exceptions; wrapping them gives callers
            // one checked failure type for a bad list.
            throw new IOException("The joinable worlds list is not JSON", e);
        }
        // A root that is not an object, or an object without a results array, counts as no list at
        // all rather than an empty one.
        JsonArray results = root.isJsonObject() ? Json.array(root.getAsJsonObject(), "results") : null;
        if (results == null) {
            throw new IOException("The joinable worlds list has no results");
        }
        List<ActivityHandle> out = new ArrayList<>(results.size());
        for (JsonElement element : results) {
            // Non-object entries are skipped; an empty results array returns an empty list, not an
            // error.
            if (!element.isJsonObject()) {
                continue;
            }
            ActivityHandle handle = parse(element.getAsJsonObject());
            if (handle != null) {
                out.add(handle);
            }
        }
        return out;
    }

    /** @return the handle, or {@code null} when the entry cannot be used */
    static ActivityHandle parse(JsonObject handle) {
        String id = Json.string(handle, "id");
        String owner = Json.unsignedId(handle, "ownerXuid");
        JsonObject ref = Json.object(handle, "sessionRef");
        String name = Json.string(ref, "name");
        // The id, owner and session name are required; an entry missing any of them is dropped.
        if (id == null || owner == null || name == null) {
            return null;
        }
        // Both the handle id and the session name must form valid endpoints.
        try {
            // Either builder throws IOException for a value it will not accept, and that drops
            // only this entry.
            SocialEndpoints.handleSession(id);
            SocialEndpoints.session(name);
        } catch (IOException unusable) {
            return null;
        }
        String type = Json.string(handle, "type");
        // A missing type is accepted; only an explicit type other than activity, compared ignoring
        // case, rejects the entry.
        if (type != null && !type.equalsIgnoreCase("activity")) {
            return null;
        }
        String scid = Json.string(ref, "scid");
        // A missing scid is accepted; any scid that differs from the Minecraft one, ignoring case,
        // rejects the entry.
        if (scid != null && !scid.equalsIgnoreCase(SocialEndpoints.SCID)) {
            return null;
        }
        JsonObject related = Json.object(handle, "relatedInfo");
        // Missing related fields default to open, no join restriction and member counts of -1,
        // meaning the entry did not say.
        return new ActivityHandle(
                id,
                owner,
                name,
                Json.string(ref, "templateName", "MinecraftLobby"),
                Json.time(handle, "createTime"),
                Json.bool(related, "closed", false),
                Json.string(related, "joinRestriction"),
                Json.integer(related, "membersCount", -1),
                Json.integer(related, "maxMembersCount", -1),
                WorldInfo.parse(Json.object(handle, "customProperties"))
        );
    }

    /** The account that hosts the world: the world's owner when known, else the handle owner. */
    public String hostXuid() {
        return world.ownerId() != null ? world.ownerId() : ownerXuid;
    }
}
