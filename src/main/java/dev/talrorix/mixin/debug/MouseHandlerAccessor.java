/*
 * Setter-only accessors for the mouse handler's stored x and y positions, so debug-rig code can
 * overwrite the recorded cursor position.
 */
package dev.talrorix.mixin.debug;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {
    @Accessor("xpos")
    void talrorix$rigSetXpos(double xpos);

    @Accessor("ypos")
    void talrorix$rigSetYpos(double ypos);
}
