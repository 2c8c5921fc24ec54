// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.SignTextSlot;

public record ServerboundSignUpdatePacket(
        BlockPos pos, SignTextSlot slot, List<String> lines) implements Packet<PacketListener> {
}
