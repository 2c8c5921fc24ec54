/*
 * Lets debug-rig code read a slider's stored value through a field accessor and change it through
 * the slider's own setValue method.
 */
package dev.talrorix.mixin.debug;

import net.minecraft.client.gui.components.AbstractSliderButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Debug-rig access to a slider's value. */
@Mixin(AbstractSliderButton.class)
public interface AbstractSliderButtonAccessor {

    @Accessor("value")
    double talrorix$rigValue();

    /**
     * Calls setValue itself, so anything that method does beyond storing the number also runs.
     */
    @Invoker("setValue")
    void talrorix$rigSetValue(double value);
}
