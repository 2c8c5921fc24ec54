// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs;

import java.nio.file.Path;

public final class FilePackResources {
    private FilePackResources() {
    }

    public static class FileResourcesSupplier {
        private final Path path;

        public FileResourcesSupplier(Path path) {
            this.path = path;
        }

        public Path path() {
            return path;
        }
    }
}
