/*
 * Exposes a built session pack to the client's resource loader as a read-only pack held in memory.
 * Each lookup checks the eager byte map first, then the lazy map, whose loaders run only when a
 * stream is opened. On the client side, the "bedrock" namespace is routed to the Bedrock textures
 * instead. Listing and namespace discovery scan the keys of both maps, which are full paths such
 * as "assets/<namespace>/<path>".
 */
package dev.talrorix.translate.pack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.AbstractPackMetadataResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jspecify.annotations.Nullable;

/**
 * {@link PackResources} over the built in-memory pack files.
 */
public final class SessionPackResources extends AbstractPackMetadataResources implements PackResources {
    private final Map<String, byte[]> files;
    private final Map<String, SessionPackBuilder.LazyFile> lazy;
    private final @Nullable BedrockTextures bedrock;

    /**
     * Eager files only, with no lazy entries and no Bedrock textures.
     */
    public SessionPackResources(PackLocationInfo location, Map<String, byte[]> files) {
        this(location, files, Map.of(), null);
    }

    public SessionPackResources(PackLocationInfo location, SessionPackBuilder.Result built) {
        this(location, built.files(), built.lazy(), built.bedrock());
    }

    public SessionPackResources(PackLocationInfo location, Map<String, byte[]> files,
            Map<String, SessionPackBuilder.LazyFile> lazy, @Nullable BedrockTextures bedrock) {
        super(location);
        // The maps are stored as passed, without a copy.
        this.files = files;
        this.lazy = lazy;
        this.bedrock = bedrock;
    }

    /**
     * Root resources such as pack.mcmeta are looked up by their joined path; the builder stores
     * pack.mcmeta in the eager map under exactly that name.
     */
    public @Nullable IoSupplier<InputStream> getRootResource(String... path) {
        return supplier(String.join("/", path));
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        // Without Bedrock textures, a "bedrock" id falls through to the ordinary path lookup
        // below.
        if (bedrock != null && type == PackType.CLIENT_RESOURCES
                && location.getNamespace().equals("bedrock")) {
            // The bedrock namespace resolves through the Bedrock textures.
            return bedrock.supplier(location.getPath());
        }
        // For example, client resource minecraft:textures/a.png becomes
        // "assets/minecraft/textures/a.png".
        String path = type.getDirectory() + "/"
                + location.getNamespace() + "/" + location.getPath();
        return supplier(path);
    }

    private @Nullable IoSupplier<InputStream> supplier(String path) {
        // Eager files hand back fresh streams over the built bytes.
        byte[] data = files.get(path);
        if (data != null) {
            // Every open wraps the same array in a new stream.
            return () -> new ByteArrayInputStream(data);
        }
        // Lazy ones defer their read to the stream's open, so a loader that
        // cannot produce the file fails as an IOException there.
        SessionPackBuilder.LazyFile lazyFile = lazy.get(path);
        return lazyFile == null ? null : open(path, lazyFile);
    }

    private static IoSupplier<InputStream> open(String path, SessionPackBuilder.LazyFile lazyFile) {
        return () -> {
            byte[] loaded;
            try {
                // The loader runs again on each open; its bytes are not kept.
                loaded = lazyFile.loader().get();
            } catch (RuntimeException e) {
                // IoSupplier may only throw IOException as a checked failure, so runtime errors
                // from the loader are wrapped and surface as a failed read.
                throw new IOException("Server pack file for " + path + " failed: " + e, e);
            }
            if (loaded == null) {
                throw new IOException("Unreadable server pack file for " + path);
            }
            return new ByteArrayInputStream(loaded);
        };
    }

    @Override
    public void listResources(PackType type, String namespace, String dir, PackResources.ResourceOutput output) {
        // The prefix selects the directory, and only the root is stripped. With namespace
        // "minecraft" and dir "textures", "assets/minecraft/textures/a.png" is listed as
        // minecraft:textures/a.png.
        String root = type.getDirectory() + "/" + namespace + "/";
        String prefix = root + dir + "/";
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            Identifier id = listed(entry.getKey(), root, prefix, namespace);
            if (id == null) {
                continue;
            }
            byte[] data = entry.getValue();
            output.accept(id, () -> new ByteArrayInputStream(data));
        }
        // Listing hands out deferred suppliers, so no lazy loader runs here. Bedrock textures are
        // never listed.
        for (Map.Entry<String, SessionPackBuilder.LazyFile> entry : lazy.entrySet()) {
            Identifier id = listed(entry.getKey(), root, prefix, namespace);
            if (id != null) {
                output.accept(id, open(entry.getKey(), entry.getValue()));
            }
        }
    }

    private static @Nullable Identifier listed(String name, String root, String prefix, String namespace) {
        if (!name.startsWith(prefix)) {
            return null;
        }
        // tryBuild yields null for an invalid path, so such files are skipped rather than thrown
        // on.
        return Identifier.tryBuild(namespace, name.substring(root.length()));
    }

    public Set<String> getNamespaces(PackType type) {
        Set<String> result = new HashSet<>();
        String root = type.getDirectory() + "/";
        for (String path : files.keySet()) {
            addNamespace(result, root, path);
        }
        for (String path : lazy.keySet()) {
            addNamespace(result, root, path);
        }
        // The Bedrock textures serve their own namespace.
        if (bedrock != null && type == PackType.CLIENT_RESOURCES) {
            result.add("bedrock");
        }
        return result;
    }

    private static void addNamespace(Set<String> result, String root, String path) {
        if (!path.startsWith(root)) {
            return;
        }
        // A file directly under the root has no namespace directory and is ignored.
        int slash = path.indexOf('/', root.length());
        if (slash < 0) {
            return;
        }
        String ns = path.substring(root.length(), slash);
        // Directory names that are not valid namespaces are left out.
        if (Identifier.isValidNamespace(ns)) {
            result.add(ns);
        }
    }

    /**
     * Nothing is held open; every stream is a standalone stream over bytes in memory.
     */
    @Override
    public void close() {
    }
}
