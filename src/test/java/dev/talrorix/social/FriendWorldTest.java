/*
 * Builds activity handles from small JSON snippets and checks FriendWorld's verdict on each. It
 * then checks how FriendsList.build places friends into joinable and online rows, and how
 * withRealms settles worlds tied to a Realm. A null verdict means joinable; most cases start from
 * a working connection and change one property, so one reason is reported at a time.
 */
package dev.talrorix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Why a friend's world can or cannot be joined, and where the list puts it. */
class FriendWorldTest {
    /**
     * One direct IP connection; without SupportedConnections the verdict is NO_CONNECTION.
     */
    static final String CONNECTION = "\"SupportedConnections\": [{\"ConnectionType\": 1, \"HostIpAddress\": \"10.0.0.2\", \"HostPort\": 19132}]";

    static ActivityHandle handle(String owner, String custom) {
        // The owner id's last character fills the UUID's final digit and the session name is s
        // plus the owner id, so each owner gets its own handle.
        return ActivityHandle.parse(JsonParser.parseString("""
                {"id": "0a1b2c3d-0000-4000-8000-00000000000%s", "ownerXuid": "%s",
                 "sessionRef": {"name": "s%s"}, "customProperties": {%s}}""".formatted(owner.substring(owner.length() - 1), owner, owner, custom))
                .getAsJsonObject());
    }

    static FriendWorld.Unjoinable why(String custom) {
        return FriendWorld.of(handle("11", custom), false).why();
    }

    @Test
    void joinVerdicts() {
        assertNull(why(CONNECTION + ", \"BroadcastSetting\": 3, \"protocol\": 2259"));
        assertEquals(FriendWorld.Unjoinable.NO_CONNECTION, why("\"BroadcastSetting\": 3"));
        assertEquals(FriendWorld.Unjoinable.NO_MULTIPLAYER, why(CONNECTION + ", \"BroadcastSetting\": 0"));
        assertEquals(FriendWorld.Unjoinable.INVITE_ONLY, why(CONNECTION + ", \"BroadcastSetting\": 1"));
        assertEquals(FriendWorld.Unjoinable.VERSION, why(CONNECTION + ", \"protocol\": 1"));
        // Eight members of eight allowed makes the world FULL.
        assertEquals(FriendWorld.Unjoinable.FULL, why(CONNECTION + ", \"MemberCount\": 8, \"MaxMemberCount\": 8"));
        assertEquals(FriendWorld.Unjoinable.REALM, why(CONNECTION + ", \"RealmId\": \"77\""));
        // friends-only world hosted by someone who is not the player's friend
        var hostedElsewhere = handle("12", CONNECTION + ", \"BroadcastSetting\": 2, \"ownerId\": \"99\"");
        assertEquals(FriendWorld.Unjoinable.FRIENDS_ONLY, FriendWorld.of(hostedElsewhere, false).why());
        assertNull(FriendWorld.of(hostedElsewhere, true).why());

        // placement: joinable, online-but-not-joinable, the player's own world is skipped; Realm rows settle on membership
        var friends = List.of(
                new Friend("11", "Ann", "", null, Friend.Presence.ONLINE, "", false, true),
                new Friend("13", "Cid", "", null, Friend.Presence.OFFLINE, "", false, false),
                new Friend("14", "Dee", "", null, Friend.Presence.ONLINE, "", false, true));
        // The handle owned by 10, the player's own id, yields no row.
        var list = FriendsList.build("10", "Me", friends, List.of(
                handle("11", CONNECTION), handle("13", "\"BroadcastSetting\": 3"), handle("14", CONNECTION + ", \"RealmId\": \"77\""),
                handle("10", CONNECTION)), 0);
        assertEquals(List.of("Ann"), list.joinable().stream().map(r -> r.friend().name()).toList());
        // Owner 13 is offline but has a handle with no connection, and lands with the online rows.
        // So does owner 14, whose world names Realm 77 and waits on the Realm sets.
        assertEquals(List.of("Cid", "Dee"), list.online().stream().map(r -> r.friend().name()).toList());
        var settled = list.withRealms(Set.of("77"), Set.of("77"));
        assertEquals(List.of("Ann", "Dee"), settled.joinable().stream().map(r -> r.friend().name()).toList());
        // With empty sets the Realm world stays out of the joinable rows with REALM_NOT_MEMBER.
        assertEquals(FriendWorld.Unjoinable.REALM_NOT_MEMBER, list.withRealms(Set.of(), Set.of()).find("14").world().why());
    }
}
