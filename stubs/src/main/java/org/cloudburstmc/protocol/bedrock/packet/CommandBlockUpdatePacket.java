// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.CommandBlockMode;

/**
 * Unlike the library class, whose Lombok equals and hashCode compare fields, two packets with the
 * same values are not equal here; this stub also declares no handle or getPacketType method.
 */
public class CommandBlockUpdatePacket implements BedrockPacket {
    private boolean block;
    private Vector3i blockPosition;
    private CommandBlockMode mode;
    private boolean redstoneMode;
    private boolean conditional;
    private long minecartRuntimeEntityId;
    private String command;
    private String lastOutput;
    private String name;
    private String filteredName;
    private boolean outputTracked;
    private long tickDelay;
    private boolean executingOnFirstTick;
    private boolean lastOutputIsRawMessage;

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public void setBlockPosition(Vector3i blockPosition) {
        this.blockPosition = blockPosition;
    }

    public CommandBlockMode getMode() {
        return mode;
    }

    public void setMode(CommandBlockMode mode) {
        this.mode = mode;
    }

    public boolean isRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(boolean redstoneMode) {
        this.redstoneMode = redstoneMode;
    }

    public boolean isConditional() {
        return conditional;
    }

    public void setConditional(boolean conditional) {
        this.conditional = conditional;
    }

    public long getMinecartRuntimeEntityId() {
        return minecartRuntimeEntityId;
    }

    public void setMinecartRuntimeEntityId(long minecartRuntimeEntityId) {
        this.minecartRuntimeEntityId = minecartRuntimeEntityId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getLastOutput() {
        return lastOutput;
    }

    public void setLastOutput(String lastOutput) {
        this.lastOutput = lastOutput;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilteredName() {
        return filteredName;
    }

    public void setFilteredName(String filteredName) {
        this.filteredName = filteredName;
    }

    public boolean isOutputTracked() {
        return outputTracked;
    }

    public void setOutputTracked(boolean outputTracked) {
        this.outputTracked = outputTracked;
    }

    public long getTickDelay() {
        return tickDelay;
    }

    public void setTickDelay(long tickDelay) {
        this.tickDelay = tickDelay;
    }

    public boolean isExecutingOnFirstTick() {
        return executingOnFirstTick;
    }

    public void setExecutingOnFirstTick(boolean executingOnFirstTick) {
        this.executingOnFirstTick = executingOnFirstTick;
    }

    public boolean isLastOutputIsRawMessage() {
        return lastOutputIsRawMessage;
    }

    public void setLastOutputIsRawMessage(boolean lastOutputIsRawMessage) {
        this.lastOutputIsRawMessage = lastOutputIsRawMessage;
    }

    @Override
    public String toString() {
        return "CommandBlockUpdatePacket(block=" + block + ", blockPosition=" + blockPosition
                + ", mode=" + mode + ", redstoneMode=" + redstoneMode + ", conditional=" + conditional
                + ", minecartRuntimeEntityId=" + minecartRuntimeEntityId + ", command=" + command
                + ", lastOutput=" + lastOutput + ", name=" + name + ", filteredName=" + filteredName
                + ", outputTracked=" + outputTracked + ", tickDelay=" + tickDelay
                + ", executingOnFirstTick=" + executingOnFirstTick
                + ", lastOutputIsRawMessage=" + lastOutputIsRawMessage + ")";
    }
}
