/*
 * Calls poll on a CommandFile while the file is written, appended to, rewritten and deleted, and
 * checks the lines each call returns. poll keeps its place between calls, so text after the last
 * newline is held back and blank lines come back as empty strings.
 */
package dev.talrorix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How cmd.txt is consumed: whole lines only, each once, CRLF accepted, a replaced or truncated file read afresh. */
class CommandFileTest {

    @Test
    void linesAreReadOnceAndCompleteOnly(@TempDir Path dir) throws Exception {
        Path path = dir.resolve("cmd.txt");
        var file = new CommandFile(path);
        assertEquals(List.of(), file.poll(), "no file yet");

        Files.writeString(path, "a1 wait 1\r\n\nstatus\nw2 wa");
        assertEquals(List.of("a1 wait 1", "", "status"), file.poll());
        assertEquals(List.of(), file.poll(), "the partial line waits");
        Files.writeString(path, "it 3\n", StandardOpenOption.APPEND);
        // The held fragment w2 wa and the appended it 3 join into one command.
        assertEquals(List.of("w2 wait 3"), file.poll());
        assertEquals(List.of(), file.poll());

        // truncated and rewritten: read from the start again
        Files.writeString(path, "abort\n");
        assertEquals(List.of("abort"), file.poll());
        Files.delete(path);
        // A missing file gives an empty list rather than an error.
        assertEquals(List.of(), file.poll());
        Files.writeString(path, "status\n");
        assertEquals(List.of("status"), file.poll());
    }
}
