// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public class ServerboundSetCommandBlockPacket implements Packet<PacketListener> {
    private final BlockPos pos;
    private final String command;
    private final Mode mode;
    private final boolean trackOutput;
    private final boolean conditional;
    private final boolean automatic;

    public ServerboundSetCommandBlockPacket(
            BlockPos pos, String command, Mode mode, boolean trackOutput, boolean conditional, boolean automatic) {
        this.pos = pos;
        this.command = command;
        this.mode = mode;
        this.trackOutput = trackOutput;
        this.conditional = conditional;
        this.automatic = automatic;
    }

    public BlockPos getPos() {
        return pos;
    }

    public String getCommand() {
        return command;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isTrackOutput() {
        return trackOutput;
    }

    public boolean isConditional() {
        return conditional;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    /** The command block mode (CommandBlockEntity.Mode in the game). */
    public enum Mode {
        SEQUENCE,
        AUTO,
        REDSTONE
    }
}
