/*
 * Measures and empties the samples cache directory kept under the game directory. `size` walks the
 * tree and adds up regular file sizes. An entry that cannot be read counts as 0, and a failure of
 * the walk itself makes the total 0. `delete` removes the tree children first, logging and
 * skipping paths that cannot be removed.
 */
package dev.talrorix.ui;

import dev.talrorix.Talrorix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/// Measuring and clearing the Bedrock samples pack cache.
final class PackCacheFiles {
    private PackCacheFiles() {
    }

    static Path samplesDir() {
        return FabricLoader.getInstance()
            .getGameDir()
            .resolve("talrorix")
            .resolve("cache")
            .resolve("bedrock-samples");
    }

    static long size(Path dir) {
        // A missing path, or a plain file, measures as 0.
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.mapToLong(PackCacheFiles::fileSize).sum();
        } catch (IOException | UncheckedIOException e) {
            Talrorix.LOG.debug("Could not measure {}: {}", dir, e.toString());
            return 0;
        }
    }

    private static long fileSize(Path file) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            // Directories and other non-regular entries add nothing to the total.
            return attributes.isRegularFile() ? attributes.size() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    static void delete(Path dir) {
        // Returns quietly when there is nothing to clear.
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Deepest first, so directories empty out before they are asked to go.
            files.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    Talrorix.LOG.debug("Could not delete {}: {}", path, e.toString());
                }
            });
        } catch (IOException | UncheckedIOException e) {
            Talrorix.LOG.warn("Could not clear {}", dir, e);
        }
    }
}
