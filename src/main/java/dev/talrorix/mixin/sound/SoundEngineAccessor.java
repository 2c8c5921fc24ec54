/*
 * Getters for two private SoundEngine maps: playing instances to their channel handles, and queued
 * instances to an Integer.
 */
package dev.talrorix.mixin.sound;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    /**
     * Each getter returns the engine's own map, so edits change engine state.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> talrorix$instanceToChannel();

    @Accessor("queuedSounds")
    Map<SoundInstance, Integer> talrorix$queuedSounds();
}
