/*
 * Lets the interaction layer read the target entity id of an outgoing command minecart packet
 * through ClientInteraction.CommandMinecartAccess.
 */
package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.network.protocol.game.ServerboundSetCommandMinecartPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerboundSetCommandMinecartPacket.class)
public abstract class ServerboundSetCommandMinecartPacketMixin implements ClientInteraction.CommandMinecartAccess {
    @Shadow @Final private int entity;

    @Override
    public int talrorix$entityId() {
        return this.entity;
    }
}
