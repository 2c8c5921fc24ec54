/*
 * Lets code replace the entry list of a player-info update packet after the packet has been built.
 */
package dev.talrorix.mixin.entity;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientboundPlayerInfoUpdatePacket.class)
public interface PlayerInfoUpdatePacketAccessor {
    @Mutable
    @Accessor("entries")
    void talrorix$setEntries(List<ClientboundPlayerInfoUpdatePacket.Entry> entries);
}
