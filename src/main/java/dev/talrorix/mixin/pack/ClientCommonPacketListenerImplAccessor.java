package dev.talrorix.mixin.pack;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the {@code serverData} field on the common packet listener, so the pack code can
 * tell which server it is talking to.
 */
@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientCommonPacketListenerImplAccessor {
    /**
     * Mixin generates this getter, and the talrorix$ prefix keeps it from clashing with names on
     * the target class.
     */
    @Accessor("serverData")
    ServerData talrorix$packServerData();
}
