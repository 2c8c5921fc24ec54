package dev.talrorix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The rig's auto-join target forms. */
class DebugPropsTest {

    @Test
    void targetForms() {
        assertEquals(new DebugProps.Target("play.example.net", 19132), DebugProps.Target.parse(" play.example.net "));
        assertEquals(new DebugProps.Target("127.0.0.1", 19133), DebugProps.Target.parse("bedrock://127.0.0.1:19133"));
        assertEquals(new DebugProps.Target("::1", 19132), DebugProps.Target.parse("::1"));
        assertEquals("[::1]:19140", DebugProps.Target.parse("[::1]:19140").address());
        // An empty, zero or above-65535 port, an unclosed bracket, text after it and empty input
        // all throw.
        for (String bad : new String[] {"host:", "host:0", "host:70000", "[::1", "[::1]x", ""}) {
            assertThrows(IllegalArgumentException.class, () -> DebugProps.Target.parse(bad), bad);
        }
    }
}
