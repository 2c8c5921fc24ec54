/*
 * Parses one pong status line and checks each field read from it, including a separator escaped
 * with a backslash and numbers that do not parse.
 */
package dev.talrorix.bedrock.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class StatusLineTest {

    @Test
    void readsPongFieldsWithEscapesAndBadNumbers() {
        // Both x and a value above Long.MAX_VALUE read as -1; the port fields 19133 override the
        // default given to followPort, while the shorter line below keeps its default.
        StatusLine line = StatusLine.parse(
                "MCPE;My\\;World;975;1.26.60;3;x;18446744073709551615;Sub;Survival;1;19133;19133;extra;");
        assertTrue(line.isBedrock());
        assertEquals("My;World", line.motd());
        assertEquals(975, line.protocol());
        assertEquals(3, line.players());
        assertEquals(-1, line.maxPlayers());
        assertEquals(-1L, line.serverGuid());
        assertEquals(List.of("extra"), line.extras());
        assertEquals(19133, line.followPort(19132));
        assertEquals(25000, StatusLine.parse("MCPE;m;1;v;0;0;0;s;g;1;19132").followPort(25000));
    }
}
