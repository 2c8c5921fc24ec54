/*
 * Takes over the library's two loading paths, complete buffers and streams, for any location
 * PackAudio claims. Both hooks answer at the head of the vanilla method, so vanilla's decoder
 * never runs for such a location. Both run PackAudio's reading on the non-critical IO pool and
 * return the future at once.
 */
package dev.talrorix.mixin.sound;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.talrorix.translate.pack.client.PackAudio;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pack sounds that {@link PackAudio} handles (WAV or Ogg) are read by it instead of java's Ogg-only
 * decoder, on the same IO pool; every other sound loads as vanilla.
 */
@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryMixin {
    @Shadow @Final private ResourceProvider resourceManager;
    @Shadow @Final private Map<Identifier, CompletableFuture<SoundBuffer>> cache;

    /** Cached like java's buffers, so a sound is decoded once. */
    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void talrorix$packBuffer(Identifier location, CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        if (PackAudio.handles(location)) {
            // computeIfAbsent stores the future rather than the decoded buffer, so requests for
            // the same sound share one load; a load that fails stays cached as a failed future.
            cir.setReturnValue(cache.computeIfAbsent(location, id -> CompletableFuture.supplyAsync(
                    () -> PackAudio.buffer(resourceManager, id), Util.nonCriticalIoPool())));
        }
    }

    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void talrorix$packStream(Identifier location, boolean looping,
            CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
        if (PackAudio.handles(location)) {
            // Streams are not cached, so every call opens a new stream through PackAudio with its
            // own looping flag.
            cir.setReturnValue(CompletableFuture.supplyAsync(
                    () -> PackAudio.stream(resourceManager, location, looping), Util.nonCriticalIoPool()));
        }
    }
}
