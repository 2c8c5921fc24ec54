package dev.talrorix.debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An append-only command log: new lines become commands, processed strictly in order.
 *
 * <p>The reader remembers the byte offset it has consumed, re-reads the file each poll, and only
 * complete lines (ending in {@code \n}) are returned. A read is bounded so a badly grown file
 * cannot make the client allocate without limit.</p>
 *
 * <p>A file-key change or truncation restarts at offset 0.</p>
 */
final class CommandFile {

    /**
     * 1 MiB per poll. This also keeps the int cast of len below exact.
     */
    private static final int MAX_READ = 1 << 20;

    private final Path path;
    private long offset;
    private Object fileKey;

    CommandFile(Path path) {
        this.path = path;
    }

    /**
     * Reads any new complete lines since the last poll. A missing file is not an error.
     */
    List<String> poll() throws IOException {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(path, BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            offset = 0;
            fileKey = null;
            return List.of();
        }
        Object key = attrs.fileKey();
        long size = attrs.size();
        // A different file key means the file was replaced, and a smaller size means it was
        // truncated. Either way, consumed bytes no longer match, so reading restarts from the
        // start.
        if (!Objects.equals(key, fileKey) || size < offset) {
            offset = 0;
            fileKey = key;
        }
        if (size <= offset) {
            return List.of();
        }
        // Example: size 10 and offset 4 read 6 bytes. A 5 MiB backlog is read 1 MiB per poll.
        int len = (int) Math.min(size - offset, MAX_READ);
        var buffer = ByteBuffer.allocate(len);
        // The file may vanish between reading its attributes and opening it. That case counts as
        // no new lines.
        try (var channel = FileChannel.open(path, StandardOpenOption.READ)) {
            channel.position(offset);
            int read;
            do {
                read = channel.read(buffer);
            } while (read > 0 && buffer.hasRemaining());
        } catch (NoSuchFileException e) {
            return List.of();
        }
        byte[] bytes = new byte[buffer.position()];
        buffer.flip().get(bytes);

        int lastNewline = -1;
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] == '\n') {
                lastNewline = i;
                break;
            }
        }
        if (lastNewline < 0) {
            // No complete line yet. If a full buffer held no newline either, the line is
            // already longer than anything valid: skip it rather than wedging the file.
            if (bytes.length == MAX_READ) {
                offset += bytes.length;
            }
            return List.of();
        }
        // The offset moves only past the last newline. A trailing partial line is read again on
        // the next poll once it is complete.
        offset += lastNewline + 1;
        // The final newline is excluded, so the split never yields a trailing empty element. The
        // -1 limit keeps blank lines inside the batch as empty commands.
        String text = new String(bytes, 0, lastNewline, StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            // Accepts CRLF-terminated lines.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.add(line);
        }
        return lines;
    }
}
