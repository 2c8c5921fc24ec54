// Stand-in for the Minecraft 26.x client libraries (not served here): only what the mod uses.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A skin or cape: its URL and metadata (e.g. {@code model=slim}); the hash is the URL's last path part. */
public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() {
        return url;
    }

    public String getHash() {
        if (url == null) return null;
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        return url.substring(slash + 1, dot > slash ? dot : url.length());
    }

    public String getMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }
}
