/*
 * Serves canned people hub, session directory, Realms and profile replies from a local HttpServer
 * and points the mod's services at it through the dev endpoint property. The test then reads the
 * friends list and the Realms list through FriendService and RealmsService. Each service loads on
 * its executor after shown() and calls its listeners; the test waits on a latch until a published
 * view is no longer loading or refreshing, then checks the rows. The handler records every method
 * and path with its Authorization and contract-version headers, so the last checks can see what
 * was sent.
 */
package dev.talrorix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.talrorix.TestSession;
import dev.talrorix.bedrock.transport.ServiceEndpoints;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The friends list, a friend's joinable world and the Realms list, read by the mod's own
 * services through the dev routing from a local server answering as people hub, session directory
 * and Realms.
 */
class FriendServiceTest {
    private HttpServer server;
    private ScheduledExecutorService executor;
    /**
     * Keyed by method and path, written on the server's thread and read on the test's.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    /**
     * The third person is marked isFriend false and must be left out; the second is offline.
     */
    static final String FRIENDS = """
            {"people": [
              {"xuid": "2535400000000001", "gamertag": "Alex", "isFriend": true, "presenceState": "Online",
               "presenceDetails": [{"State": "Active", "TitleId": "1739947436"}]},
              {"xuid": "2535400000000002", "gamertag": "Sam", "presenceState": "Offline"},
              {"xuid": "2535400000000003", "gamertag": "NotAFriend", "isFriend": false}]}""";
    /**
     * The SCID is filled in so the handle passes the Minecraft check, and its NetherNetId becomes
     * the Xbox connection's remote id.
     */
    static final String HANDLES = """
            {"results": [{"id": "0a1b2c3d-0000-4000-8000-000000000001", "type": "activity",
              "ownerXuid": "2535400000000001", "createTime": "2026-01-01T10:00:00Z",
              "sessionRef": {"scid": "%s", "templateName": "MinecraftLobby", "name": "alexworld-1"},
              "relatedInfo": {"closed": false, "membersCount": 1, "maxMembersCount": 8},
              "customProperties": {"hostName": "Alex", "worldName": "Alex's Island", "worldType": "Survival",
                "protocol": 2259, "MemberCount": 1, "MaxMemberCount": 8, "BroadcastSetting": 3,
                "SupportedConnections": [{"ConnectionType": 3, "NetherNetId": "123456789"}]}}]}"""
            .formatted(SocialEndpoints.SCID);
    /**
     * Realm 43 is expired and its owner is not a friend, so that owner's gamertag can come only
     * from the profile batch reply.
     */
    static final String REALMS = """
            {"servers": [
              {"id": 42, "name": "Sam's Realm", "ownerUUID": "2535400000000002", "state": "OPEN", "maxPlayers": 10,
               "compatibility": "COMPATIBLE"},
              {"id": 43, "name": "Old Realm", "ownerUUID": "2535400000000009", "state": "CLOSED", "expired": true}]}""";

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port, read back for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // Each service's host arrives as the first path segment under this base, which is what
        // answer matches on.
        System.setProperty(ServiceEndpoints.DEV_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        executor = Social.newExecutor();
    }

    @AfterEach
    void stop() {
        // The property is global to the JVM, so it is cleared after every test.
        System.clearProperty(ServiceEndpoints.DEV_PROPERTY);
        executor.shutdownNow();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        seen.put(exchange.getRequestMethod() + " " + path, auth + " | " + exchange.getRequestHeaders().getFirst("x-xbl-contract-version"));
        int status = 200;
        String body;
        boolean realms = path.startsWith("/pocket.realms.minecraft.net/");
        // Realms requests must carry the realms-dev token and all others the plain dev one; a
        // wrong token gets 401, which shows up as the view's problem.
        if (!(realms ? "XBL3.0 x=dev;realms-dev" : "XBL3.0 x=dev;dev").equals(auth)) {
            status = 401;
            body = "{}";
        } else if (path.equals("/peoplehub.xboxlive.com/users/me/people/friends/decoration/detail,preferredColor,presenceDetail")) {
            body = FRIENDS;
        } else if (path.equals("/sessiondirectory.xboxlive.com/handles/query")) {
            body = HANDLES;
        } else if (path.equals("/pocket.realms.minecraft.net/mco/client/compatible")) {
            // The compatibility check answers with a bare word, not JSON.
            body = "COMPATIBLE";
        } else if (path.equals("/pocket.realms.minecraft.net/worlds")) {
            body = REALMS;
        } else if (path.equals("/pocket.realms.minecraft.net/activities/live/players")) {
            // Realm 42's live players include the second friend's id, which is where friendsHere
            // gets its name.
            body = "{\"servers\": [{\"id\": 42, \"players\": [{\"uuid\": \"2535400000000002\"}]}]}";
        } else if (path.equals("/profile.xboxlive.com/users/batch/profile/settings")) {
            body = "{\"profileUsers\": [{\"id\": \"2535400000000009\", \"settings\": [{\"id\": \"Gamertag\", \"value\": \"Owner9\"}]}]}";
        } else {
            status = 404;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length given is the byte count of the UTF-8 body, so it matches what is written.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void friendsTheirWorldAndRealmsAreReadThroughDevRouting() throws Exception {
        var account = new TestSession.TestAccount("Tester", UUID.randomUUID(), "", true);
        // Runnable::run as an executor runs each task at once on the thread that hands it over.
        var social = new Social(new XboxHttp(() -> "en_us"), executor, Runnable::run);

        var friends = new FriendService(social, () -> account);
        var loaded = new CountDownLatch(1);
        // The listener may be called before loading ends, so the latch counts down only for a view
        // that is neither refreshing nor LOADING, whatever its final phase.
        friends.addListener(() -> { if (!friends.view().refreshing() && friends.view().phase() != FriendService.Phase.LOADING) loaded.countDown(); });
        friends.shown();
        assertTrue(loaded.await(10, TimeUnit.SECONDS), "friends list published");

        FriendService.View view = friends.view();
        // On failure the message shows the problem and every recorded request, so a 401 or 404 can
        // be traced.
        assertEquals(FriendService.Phase.READY, view.phase(), () -> "problem: " + view.problem() + " requests: " + seen);
        FriendsList list = view.list();
        assertEquals(2, list.size(), "the entry marked not a friend is left out");
        assertTrue(list.worldsKnown());
        FriendsList.Row alex = list.joinable().getFirst();
        assertEquals("Alex", alex.friend().name());
        assertTrue(alex.friend().inMinecraft());
        assertEquals("Alex's Island", alex.world().worldName());
        assertNull(alex.world().why());
        assertInstanceOf(ConnectionChoice.Xbox.class, alex.world().connection());
        assertEquals("123456789", ((ConnectionChoice.Xbox) alex.world().connection()).remoteId());
        assertEquals(List.of("Sam"), list.offline().stream().map(r -> r.friend().name()).toList());

        // RealmsService is given the friends list so realm rows can name friends who are in them.
        var realms = new RealmsService(social, () -> account, () -> list);
        var realmsLoaded = new CountDownLatch(1);
        realms.addListener(() -> { if (!realms.view().refreshing() && realms.view().phase() != RealmsService.Phase.LOADING) realmsLoaded.countDown(); });
        realms.shown();
        assertTrue(realmsLoaded.await(10, TimeUnit.SECONDS), "Realms list published");
        assertEquals(RealmsService.Phase.READY, realms.view().phase(), () -> "problem: " + realms.view().problem());
        RealmsList rows = realms.list(list);
        assertEquals(Set.of("42"), rows.joinableIds());
        RealmsList.Row sam = rows.find(42);
        assertEquals("Sam", sam.ownerName());
        assertEquals(List.of("Sam"), sam.friendsHere());
        assertEquals(RealmsList.Why.EXPIRED, rows.find(43).why());
        assertEquals("Owner9", rows.find(43).ownerName());

        // the people hub and session directory were asked with their contract versions
        assertEquals("XBL3.0 x=dev;dev | 7", seen.get("GET /peoplehub.xboxlive.com/users/me/people/friends/decoration/detail,preferredColor,presenceDetail"));
        assertEquals("XBL3.0 x=dev;dev | 107", seen.get("POST /sessiondirectory.xboxlive.com/handles/query"));
    }
}
