// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Keeps the attribute instances, unlike the game's, which stores snapshots of them.
 */
public record ClientboundUpdateAttributesPacket(
        int entityId, Collection<AttributeInstance> attributes) implements Packet<PacketListener> {
}
