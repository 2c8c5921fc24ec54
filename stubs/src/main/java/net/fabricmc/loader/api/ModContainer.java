// Stand-in for Fabric Loader / Fabric API (not served here): only what the mod uses.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
