/*
 * Parses single rig command lines: a plain verb line gets the id auto plus the number passed, a
 * line led by an id keeps it, the verb is lower-cased and a # line gives null.
 */
package dev.talrorix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;

class RigCommandTest {

    @Test
    void readsVerbLinesIdLinesAndComments() {
        RigCommand stall = RigCommand.parse("stall 200", 7);
        assertEquals("auto7", stall.id());
        assertEquals("stall", stall.name());
        assertEquals(List.of("200"), stall.args());

        RigCommand chat = RigCommand.parse("  c1 CHAT hello   there ", 1);
        assertEquals("c1", chat.id());
        assertEquals("chat", chat.name());
        // rest() keeps the inner spacing, and line() drops the id.
        assertEquals("hello   there", chat.rest());
        assertEquals("chat hello   there", chat.line());

        assertNull(RigCommand.parse("# note", 2));
    }
}
