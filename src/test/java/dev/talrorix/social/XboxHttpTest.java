/*
 * Drives XboxHttp's error paths against a local HttpServer reached through
 * ServiceEndpoints.DEV_PROPERTY. The recorded requests show that the URI's host arrives as the
 * first path segment. The handler logs each request's path and Authorization header. It answers
 * 401 to any token not ending in "fresh", and otherwise picks 429 or a service-default header by
 * path. One XboxHttp, one Credentials and one RateBudget are shared by all three steps. The token
 * refreshed in the first step therefore stays fresh for the later ones, and the PROFILE hold from
 * the second step is still in the budget during the third.
 */
package dev.talrorix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.talrorix.account.XboxCredentials;
import dev.talrorix.bedrock.transport.ServiceEndpoints;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Xbox call pipeline's error paths: one re-sign-in on 401, a rate-limit hold on 429, default data refused. */
class XboxHttpTest {
    private HttpServer server;
    /**
     * The handler appends under a lock on the list itself because it runs on the server's threads,
     * not the test thread.
     */
    private final List<String> requests = new ArrayList<>();

    /** Credentials as an account hands them out: the token changes once it is invalidated. */
    static final class Credentials implements XboxCredentials {
        /**
         * Counts invalidateXboxLive calls; the test expects exactly one after the first request.
         */
        int invalidations;
        @Override public String xuid() { return "2535400000000000"; }
        @Override public String gamertag() { return "Tester"; }
        /**
         * The token depends only on whether an invalidation has happened: the first request
         * carries the stale one, every later request the fresh one.
         */
        @Override public String xboxLiveAuthorization() { return invalidations == 0 ? "XBL3.0 x=1;stale" : "XBL3.0 x=1;fresh"; }
        @Override public String minecraftServicesAuthorization() { return "MCToken x"; }
        @Override public void invalidateXboxLive() { invalidations++; }
    }

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (requests) { requests.add(path + " " + auth); }
            int status = 200;
            // The token check comes first, so the busy and default routes are only reached with a
            // refreshed token.
            if (!auth.endsWith("fresh")) status = 401;
            else if (path.endsWith("/busy")) { status = 429; exchange.getResponseHeaders().add("Retry-After", "7"); }
            else if (path.endsWith("/default")) exchange.getResponseHeaders().add("x-xbl-servicedefault", "1");
            byte[] body = "{\"ok\": true}".getBytes();
            // Every answer, 401 and 429 included, carries the same small JSON body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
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
    void unauthorizedThrottledAndDefaultAnswers() throws IOException {
        var http = new XboxHttp(() -> "en_us");
        var credentials = new Credentials();
        var budget = new RateBudget();

        // 401: the token is dropped and the call is made once more with a fresh one
        var ok = http.send(credentials, budget, XboxHttp.Call.get(URI.create("https://peoplehub.xboxlive.com/users/me"), 7, RateBudget.Bucket.PEOPLE));
        assertTrue(ok.ok());
        // Exactly one invalidation and exactly two requests: the stale attempt, then one retry
        // with the fresh token, and no further retries.
        assertEquals(1, credentials.invalidations);
        assertEquals(List.of("/peoplehub.xboxlive.com/users/me XBL3.0 x=1;stale", "/peoplehub.xboxlive.com/users/me XBL3.0 x=1;fresh"), requests);

        // 429: the bucket is held for Retry-After and the next call is refused before it is sent
        var busy = XboxHttp.Call.get(URI.create("https://peoplehub.xboxlive.com/busy"), 7, RateBudget.Bucket.PROFILE);
        // Retry-After 7 is seconds and comes back as 7_000 ms.
        var throttled = assertThrows(XboxServiceException.class, () -> http.send(credentials, budget, busy));
        assertTrue(throttled.rateLimited());
        assertEquals(7_000, throttled.retryAfterMs());
        // Request count before the second try, to prove the held bucket sends nothing.
        int sent = requests.size();
        var held = assertThrows(XboxServiceException.class, () -> http.send(credentials, budget, busy));
        // The refusal comes from the budget with status BUDGET, without a request reaching the
        // server.
        assertEquals(XboxServiceException.BUDGET, held.status());
        assertEquals(sent, requests.size(), "a held bucket sends nothing");

        // default data marked by the service is not shown as real data
        var defaults = assertThrows(XboxServiceException.class, () -> http.send(credentials, budget,
                XboxHttp.Call.get(URI.create("https://peoplehub.xboxlive.com/default"), 7, RateBudget.Bucket.PEOPLE)));
        // The default call uses the PEOPLE bucket, so the PROFILE hold does not stop it. The
        // x-xbl-servicedefault header on a 200 turns into a SERVICE_DEFAULT exception instead of a
        // result.
        assertEquals(XboxServiceException.SERVICE_DEFAULT, defaults.status());
    }
}
