// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends PackMetadataResources, AutoCloseable {
    IoSupplier<InputStream> getResource(PackType type, Identifier location);

    void listResources(PackType type, String namespace, String directory, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }

    /** A pack with no files. */
    static PackResources empty(PackLocationInfo location) {
        return new PackResources() {
            public IoSupplier<InputStream> getRootResource(String... path) { return null; }
            public PackLocationInfo location() { return location; }
            public IoSupplier<InputStream> getResource(PackType type, Identifier id) { return null; }
            public void listResources(PackType type, String namespace, String directory, ResourceOutput output) {}
            public Set<String> getNamespaces(PackType type) { return Set.of(); }
            public void close() {}
        };
    }
}
