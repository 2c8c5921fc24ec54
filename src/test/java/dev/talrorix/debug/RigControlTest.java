/*
 * DebugInit.init reads the rig directory from a system property, which is set only around that
 * call. The test then fires END_CLIENT_TICK itself and rereads rig.log each round, for up to ten
 * seconds, until the w1 success and w2 refusal are both there. Every answer line starts with recv,
 * ok or err followed by the command id.
 */
package dev.talrorix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lines in cmd.txt are read by the rig's poller, run on client ticks and answered in rig.log. */
class RigControlTest {

    @Test
    void commandFileLinesAreRunAndAnsweredInRigLog(@TempDir Path dir) throws Exception {
        System.setProperty(DebugProps.RIG_DIR, dir.toString());
        try {
            DebugInit.init();
        } finally {
            System.clearProperty(DebugProps.RIG_DIR);
        }
        assertTrue(RigControl.active());
        // written whole, so the poller reads the three commands at once; it queues them one at a time,
        // and ticks may run between, so only the order within each command is fixed
        Path staged = Files.writeString(dir.resolve("cmd.tmp"), "# a comment\nw1 wait 2\nstatus\nw2 wait 99999\n");
        // Writing under another name and moving atomically keeps the poller from seeing a
        // half-written cmd.txt.
        Files.move(staged, dir.resolve("cmd.txt"), StandardCopyOption.ATOMIC_MOVE);

        Minecraft mc = Minecraft.getInstance();
        Path log = dir.resolve("rig.log");
        long deadline = System.currentTimeMillis() + 10_000;
        List<String> lines = List.of();
        while (System.currentTimeMillis() < deadline) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
            if (lines.stream().anyMatch(l -> l.startsWith("ok w1")) && lines.stream().anyMatch(l -> l.startsWith("err w2"))) break;
            // The pause gives the poller, which the loop does not drive, time to read the file.
            Thread.sleep(20);
        }
        // status is answered, w2 is refused, and the wait ends after its two ticks; nothing else is answered
        assertTrue(lines.getFirst().startsWith("info rig started"), lines::toString);
        // The comment line gets no answer and status, sent without an id, is answered as auto1;
        // sorting drops the order the poller and ticks happened to take.
        List<String> answers = lines.stream().filter(l -> l.matches("(recv|ok|err) .*")).toList();
        assertEquals(List.of(
                "err w2 wait ticks out of range",
                "ok auto1 status written",
                "ok w1 waited 2",
                "recv w1 wait 2",
                "recv w2 wait 99999"), answers.stream().sorted().toList(), answers::toString);
        assertTrue(answers.indexOf("recv w1 wait 2") < answers.indexOf("ok w1 waited 2"), answers::toString);
        // the status snapshot went to status.jsonl as one JSON object per line
        String status = Files.readAllLines(dir.resolve("status.jsonl")).getFirst();
        // Only the presence of a tick key is checked, not its value.
        assertTrue(JsonParser.parseString(status).getAsJsonObject().has("tick"), status);
    }
}
