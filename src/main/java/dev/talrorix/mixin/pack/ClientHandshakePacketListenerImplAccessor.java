/*
 * Mixin-generated getter for the server entry held by the client handshake listener, the
 * counterpart of the common-listener accessor.
 */
package dev.talrorix.mixin.pack;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaches the {@code serverData} field on the handshake listener. */
@Mixin(ClientHandshakePacketListenerImpl.class)
public interface ClientHandshakePacketListenerImplAccessor {
    /**
     * The talrorix$ prefix keeps this generated method apart from members of the target class.
     */
    @Accessor("serverData")
    ServerData talrorix$packServerData();
}
