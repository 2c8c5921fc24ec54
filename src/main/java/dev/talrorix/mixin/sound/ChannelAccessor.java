/*
 * Mixin getters for a blaze3d audio Channel's private source handle, as a raw int, and its
 * AudioStream.
 */
package dev.talrorix.mixin.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.AudioStream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ChannelAccessor {
    @Accessor("source")
    int talrorix$source();

    @Accessor("stream")
    AudioStream talrorix$stream();
}
