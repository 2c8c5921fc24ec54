/*
 * Gets a SoundManager's private SoundEngine, which SoundEngineAccessor can then read into.
 */
package dev.talrorix.mixin.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine talrorix$soundEngine();
}
