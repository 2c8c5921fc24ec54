/*
 * Gives debug code a getter and a setter for a key mapping's clickCount field.
 */
package dev.talrorix.mixin.debug;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    @Accessor("clickCount")
    int talrorix$getClickCount();

    /**
     * This accessor targets the same field as the getter above.
     */
    @Accessor("clickCount")
    void talrorix$setClickCount(int clickCount);
}
