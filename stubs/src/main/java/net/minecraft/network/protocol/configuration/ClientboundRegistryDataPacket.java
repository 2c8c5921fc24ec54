// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.configuration;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;

public record ClientboundRegistryDataPacket(
        ResourceKey<? extends Registry<?>> registry,
        List<RegistrySynchronization.PackedRegistryEntry> entries) implements Packet<PacketListener> {
}
