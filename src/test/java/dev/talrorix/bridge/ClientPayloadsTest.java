/*
 * Passes payloads to ClientPayloads.handle, which returns true when it consumes one and false when
 * the game should process it. Handlers are registered by record class. A talrorix payload counts
 * as consumed even with no handler or with one that throws, while the vanilla brand payload and
 * null are left to the game.
 */
package dev.talrorix.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.BrandPayload;

import org.junit.jupiter.api.Test;

/** The custom-payload mixin hands talrorix payloads to their handler and leaves foreign ones to the game. */
class ClientPayloadsTest {

    /** Test-only talrorix payload types, so the mod's own HUD/form handlers stay registered. */
    record Probe(String text) implements TalrorixPayload {
        static final Type<Probe> TYPE = TalrorixPayload.type("test/probe");
        @Override public Type<Probe> type() { return TYPE; }
    }

    record Failing() implements TalrorixPayload {
        static final Type<Failing> TYPE = TalrorixPayload.type("test/failing");
        @Override public Type<Failing> type() { return TYPE; }
    }

    record Unhandled() implements TalrorixPayload {
        static final Type<Unhandled> TYPE = TalrorixPayload.type("test/unhandled");
        @Override public Type<Unhandled> type() { return TYPE; }
    }

    @Test
    void modPayloadReachesItsHandlerAndForeignPayloadIsLeftToTheGame() {
        List<String> received = new ArrayList<>();
        // The handler appends each text, so the later check on the same list shows the brand
        // payload never reached it.
        ClientPayloads.register(Probe.class, payload -> received.add(payload.text()));

        assertTrue(ClientPayloads.handle(new Probe("hello")));
        assertEquals(List.of("hello"), received);
        // type() puts every id in the talrorix namespace, whatever path it is given.
        assertEquals("talrorix", Probe.TYPE.id().getNamespace());

        assertFalse(ClientPayloads.handle(new BrandPayload("vanilla")));
        assertEquals(List.of("hello"), received);
    }

    @Test
    void talrorixPayloadsAreConsumedEvenWithoutOrWithAFailingHandler() {
        assertTrue(ClientPayloads.handle(new Unhandled()));
        // The exception stays inside handle, which still reports the payload as consumed.
        ClientPayloads.register(Failing.class, payload -> { throw new IllegalStateException("boom"); });
        assertTrue(ClientPayloads.handle(new Failing()));
        assertFalse(ClientPayloads.handle(null));
    }
}
