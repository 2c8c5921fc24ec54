/*
 * Checks how RealmsApi picks a client version and reads a join answer, against a local HttpServer
 * that ServiceEndpoints.DEV_PROPERTY points the client at. The handler answers the compatibility
 * check from the compatible map, keyed by the request's Client-Version header. It answers a join
 * of world 42 with 503 and Retry-After. The test replaces the map before each chooseVersion call,
 * so every call sees a new set of answers. start sets the property and stop clears it, so no other
 * test inherits this server's address.
 */
package dev.talrorix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.talrorix.TestSession;
import dev.talrorix.account.XboxCredentials;
import dev.talrorix.bedrock.transport.ServiceEndpoints;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Realms rules: stepping down past an unknown client version, an outdated client, a starting Realm. */
class RealmsApiTest {
    private HttpServer server;
    /** Client-Version -> compatibility answer (status and body). */
    private volatile Map<String, String> compatible;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the endpoint property
        // is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String body = "";
            if (path.endsWith("/mco/client/compatible")) {
                // A version missing from the map gives null, and the next line then throws inside
                // the handler, so each map must name every version the API asks about.
                String answer = compatible.get(exchange.getRequestHeaders().getFirst("Client-Version"));
                // JSON bodies such as the unknown_client_version reason go out as 400; plain words
                // like COMPATIBLE or OUTDATED go out as 200.
                status = answer.startsWith("{") ? 400 : 200;
                body = answer;
            } else if (path.endsWith("/worlds/42/join")) {
                status = 503;
                exchange.getResponseHeaders().add("Retry-After", "3");
            }
            byte[] bytes = body.getBytes();
            // -1 tells HttpServer there is no body; a length of 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(ServiceEndpoints.DEV_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        System.clearProperty(ServiceEndpoints.DEV_PROPERTY);
        server.stop(0);
    }

    @Test
    void versionChoiceAndStartingRealm() throws IOException {
        var api = new RealmsApi(new RealmsHttp(new XboxHttp(() -> "en_us")));
        var creds = XboxCredentials.of(new TestSession.TestAccount("Tester", UUID.randomUUID(), "", true));
        String unknown = "{\"reason\": \"unknown_client_version\"}";

        // The newest version 1.26.70 is refused as unknown, so the choice steps down to 1.26.60,
        // which is compatible: not outdated, and usable.
        compatible = Map.of("1.26.70", unknown, "1.26.60", "COMPATIBLE");
        var choice = api.chooseVersion(creds, new RateBudget());
        assertEquals(new RealmsApi.VersionChoice("1.26.60", 2225, false), choice);
        assertTrue(choice.usable());

        // An OUTDATED answer for 1.26.70 ends the choice as outdated and unusable, even though
        // 1.26.60 would answer COMPATIBLE.
        compatible = Map.of("1.26.70", "OUTDATED", "1.26.60", "COMPATIBLE");
        var outdated = api.chooseVersion(creds, new RateBudget());
        assertTrue(outdated.outdated());
        assertFalse(outdated.usable());

        // With every version unknown, no usable choice is left.
        compatible = Map.of("1.26.70", unknown, "1.26.60", unknown);
        assertFalse(api.chooseVersion(creds, new RateBudget()).usable());

        // 503 with Retry-After 3 reads as Starting, with the wait turned from seconds into
        // milliseconds: 3 gives 3_000.
        var starting = assertInstanceOf(RealmsApi.JoinAnswer.Starting.class, api.join(creds, new RateBudget(), "1.26.70", 42));
        assertEquals(3_000, starting.retryAfterMs());
    }
}
