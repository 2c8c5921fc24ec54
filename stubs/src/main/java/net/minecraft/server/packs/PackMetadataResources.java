// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs;

import java.io.InputStream;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackMetadataResources {
    IoSupplier<InputStream> getRootResource(String... path);

    PackLocationInfo location();
}
