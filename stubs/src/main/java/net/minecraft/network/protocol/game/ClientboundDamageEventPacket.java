// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.phys.Vec3;

public record ClientboundDamageEventPacket(
        int entityId, Holder<DamageType> sourceType, int sourceCauseId, int sourceDirectId,
        Optional<Vec3> sourcePosition) implements Packet<PacketListener> {
}
