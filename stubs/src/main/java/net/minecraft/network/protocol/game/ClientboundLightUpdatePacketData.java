// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.List;

public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask;
    private final BitSet blockYMask;
    private final BitSet emptySkyYMask;
    private final BitSet emptyBlockYMask;
    private final List<byte[]> skyUpdates;
    private final List<byte[]> blockUpdates;

    /**
     * Takes the masks and update arrays directly, while the game's constructor reads them from a
     * chunk position and light engine.
     */
    public ClientboundLightUpdatePacketData(BitSet skyYMask, BitSet blockYMask, BitSet emptySkyYMask,
            BitSet emptyBlockYMask, List<byte[]> skyUpdates, List<byte[]> blockUpdates) {
        this.skyYMask = skyYMask;
        this.blockYMask = blockYMask;
        this.emptySkyYMask = emptySkyYMask;
        this.emptyBlockYMask = emptyBlockYMask;
        this.skyUpdates = skyUpdates;
        this.blockUpdates = blockUpdates;
    }

    public BitSet getSkyYMask() {
        return skyYMask;
    }

    public BitSet getBlockYMask() {
        return blockYMask;
    }

    public BitSet getEmptySkyYMask() {
        return emptySkyYMask;
    }

    public BitSet getEmptyBlockYMask() {
        return emptyBlockYMask;
    }

    public List<byte[]> getSkyUpdates() {
        return skyUpdates;
    }

    public List<byte[]> getBlockUpdates() {
        return blockUpdates;
    }
}
