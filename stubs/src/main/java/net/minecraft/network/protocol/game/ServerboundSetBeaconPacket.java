// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

public record ServerboundSetBeaconPacket(
        Optional<Holder<MobEffect>> primary, Optional<Holder<MobEffect>> secondary) implements Packet<PacketListener> {
}
