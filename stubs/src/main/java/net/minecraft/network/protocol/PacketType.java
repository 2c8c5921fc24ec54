// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol;

import java.util.Locale;
import net.minecraft.resources.Identifier;

public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
    /** Type named after a packet class, e.g. ClientboundSetTimePacket -> clientbound minecraft:set_time. */
    public static PacketType<?> of(Class<?> packetClass) {
        String name = packetClass.getSimpleName();
        PacketFlow flow = name.startsWith("Serverbound") ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND;
        name = name.replaceFirst("^(Clientbound|Serverbound|Client)", "").replaceFirst("Packet$", "");
        String path = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        return new PacketType<>(flow, Identifier.withDefaultNamespace(path));
    }

    @Override
    public String toString() {
        return flow.name().toLowerCase(Locale.ROOT) + "/" + id;
    }
}
