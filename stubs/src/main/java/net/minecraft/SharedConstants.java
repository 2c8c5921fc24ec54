// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion() {
        public int protocolVersion() {
            return 775;
        }

        public PackFormat packVersion(PackType type) {
            // Returns fixed formats on every call, and any type other than client resources gets
            // the data-pack one; the client reads these from the version data bundled with the
            // game.
            return type == PackType.CLIENT_RESOURCES ? new PackFormat(75, 0) : new PackFormat(94, 1);
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
