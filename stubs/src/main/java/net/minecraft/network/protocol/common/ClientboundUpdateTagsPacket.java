// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.common;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;

public record ClientboundUpdateTagsPacket(
        Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags)
        implements Packet<PacketListener> {
}
