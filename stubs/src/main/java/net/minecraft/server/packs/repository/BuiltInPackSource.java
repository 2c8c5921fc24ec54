// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs.repository;

public final class BuiltInPackSource {
    /**
     * Fixed version in this stub; Minecraft uses the running game's version.
     */
    public static final KnownPack CORE_PACK_INFO = new KnownPack("minecraft", "core", "26.1");

    private BuiltInPackSource() {
    }
}
