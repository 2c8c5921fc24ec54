/*
 * Sets and clears the dev routing property to check ServiceEndpoints. devBase takes only a
 * loopback base, route rewrites production service URIs under that base, and checkAllowed refuses
 * anything outside it while that routing is on.
 */
package dev.talrorix.bedrock.transport;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The dev routing the social tests rely on: only a loopback origin is taken, and nothing routed may leave the machine. */
class ServiceEndpointsTest {

    @AfterEach
    void clear() {
        // The property is cleared after each test so it does not leak into later tests.
        System.clearProperty(ServiceEndpoints.DEV_PROPERTY);
    }

    @Test
    void devRoutingStaysOnLoopback() {
        var prod = URI.create("https://sessiondirectory.xboxlive.com/handles/query?include=relatedInfo");
        System.setProperty(ServiceEndpoints.DEV_PROPERTY, "http://example.com:8080");
        assertNull(ServiceEndpoints.devBase(), "a non-loopback base is ignored");
        assertEquals(prod, ServiceEndpoints.route(prod));
        assertDoesNotThrow(() -> ServiceEndpoints.checkAllowed(prod), "production leaves requests alone");

        System.setProperty(ServiceEndpoints.DEV_PROPERTY, "http://127.0.0.1:4711/mock/");
        // The original host becomes the first path segment under the base, and the path and query
        // are kept.
        assertEquals(URI.create("http://127.0.0.1:4711/mock/sessiondirectory.xboxlive.com/handles/query?include=relatedInfo"),
                ServiceEndpoints.route(prod));
        // wss maps to ws on the dev base.
        assertEquals(URI.create("ws://127.0.0.1:4711/mock/rta.xboxlive.com/connect"),
                ServiceEndpoints.route(URI.create("wss://rta.xboxlive.com/connect")));
        assertThrows(IOException.class, () -> ServiceEndpoints.checkAllowed(prod), "dev mode refuses an outside host");
        // Another loopback address on the same port is refused too, so only the configured origin
        // passes.
        assertThrows(IOException.class, () -> ServiceEndpoints.checkAllowed(URI.create("http://127.0.0.2:4711/")));
        assertDoesNotThrow(() -> ServiceEndpoints.checkAllowed(ServiceEndpoints.route(prod)));
    }
}
