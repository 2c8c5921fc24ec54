// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public interface WorldVersion {
    int protocolVersion();

    PackFormat packVersion(PackType type);
}
