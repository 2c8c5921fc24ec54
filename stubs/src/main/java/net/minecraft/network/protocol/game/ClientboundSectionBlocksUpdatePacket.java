// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import net.minecraft.core.SectionPos;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundSectionBlocksUpdatePacket implements Packet<PacketListener> {
    private final SectionPos sectionPos;
    private final ShortSet positions;
    private final LevelChunkSection section;

    /**
     * Keeps references to the set and section, whereas the game copies positions and states into
     * arrays at construction.
     */
    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
        this.sectionPos = sectionPos;
        this.positions = positions;
        this.section = section;
    }

    public SectionPos sectionPos() {
        return sectionPos;
    }

    public ShortSet positions() {
        return positions;
    }

    public LevelChunkSection section() {
        return section;
    }
}
