/*
 * Feeds ActivityHandle.parseQuery one query body and checks which handles it keeps. The SCID is
 * compared without regard to case, and a handle is dropped if it has another SCID, an id that is
 * not a UUID, or a session name with path characters. A body without a results array, or one that
 * is not JSON, throws IOException.
 */
package dev.talrorix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A friend's activity handle is kept only for Minecraft's service config. */
class ActivityHandleTest {

    static String handle(String id, String scid, String name) {
        // The id, SCID and session name are filled in raw, so each test handle can break exactly
        // one rule.
        return """
                {"id": "%s", "type": "activity", "ownerXuid": "2535400000000001",
                 "sessionRef": {"scid": "%s", "templateName": "MinecraftLobby", "name": "%s"}}""".formatted(id, scid, name);
    }

    @Test
    void handleWithTheMinecraftScidIsKeptAndOthersAreRefused() throws IOException {
        List<ActivityHandle> kept = ActivityHandle.parseQuery("{\"results\": ["
                + handle("0a1b2c3d-0000-4000-8000-000000000001", SocialEndpoints.SCID.toUpperCase(), "mine") + ","
                + handle("0a1b2c3d-0000-4000-8000-000000000002", "00000000-1111-2222-3333-444444444444", "other") + ","
                // unusable ids and names never reach a URL
                + handle("not-a-handle", SocialEndpoints.SCID, "bad-id") + ","
                + handle("0a1b2c3d-0000-4000-8000-000000000003", SocialEndpoints.SCID, "../../x") + "]}");
        assertEquals(List.of("mine"), kept.stream().map(ActivityHandle::sessionName).toList());
        // The handles carry no relatedInfo, so membersCount reads -1.
        assertEquals(-1, kept.getFirst().membersCount());

        assertThrows(IOException.class, () -> ActivityHandle.parseQuery("{\"handles\": []}"));
        assertThrows(IOException.class, () -> ActivityHandle.parseQuery("not json"));
    }
}
