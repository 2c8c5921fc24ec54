// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    @SuppressWarnings("unchecked")
    default PacketType<? extends Packet<T>> type() {
        Class<?> c = getClass();
        if (c.getEnclosingClass() != null) c = c.getEnclosingClass();
        return (PacketType<? extends Packet<T>>) PacketType.of(c);
    }

    default boolean isTerminal() {
        return false;
    }
}
