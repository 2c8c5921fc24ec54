// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public final class Pack {
    private Pack() {
    }

    public record Metadata(Component description, PackFormat format) {
    }
}
