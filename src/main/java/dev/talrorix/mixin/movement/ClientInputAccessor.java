/*
 * Gives write access to ClientInput's moveVector field, letting other code replace the movement
 * input vector directly.
 */
package dev.talrorix.mixin.movement;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccessor {
    @Accessor("moveVector")
    void talrorix$setMoveVector(Vec2 moveVector);
}
