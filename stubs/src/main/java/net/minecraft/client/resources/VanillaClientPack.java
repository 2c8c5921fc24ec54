// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.resources;

import net.minecraft.server.packs.PackResources;
import org.jspecify.annotations.Nullable;

public class VanillaClientPack {
    public @Nullable PackResources fullResources() {
        return null;
    }
}
