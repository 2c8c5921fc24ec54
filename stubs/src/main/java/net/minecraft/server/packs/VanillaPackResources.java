// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;

/** The built-in vanilla data; plain: it has no files here. */
public final class VanillaPackResources {
    public PackResources fullResources() {
        return PackResources.empty(new PackLocationInfo("vanilla", Component.literal("Vanilla")));
    }
}
