/*
 * Wraps the library's getStream call inside SoundEngine.play. The vanilla stream future is still
 * requested as before, and play continues with whatever future ClientSounds.wrapStream returns.
 * The sound instance comes from play's own arguments through the Local capture.
 */
package dev.talrorix.mixin.sound;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.talrorix.translate.sound.client.ClientSounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A streamed sound that should start partway is handed to {@link ClientSounds} to skip ahead. */
@Mixin(SoundEngine.class)
abstract class SoundEngineMixin {

    @WrapOperation(method = "play", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/SoundBufferLibrary;getStream(Lnet/minecraft/resources/Identifier;Z)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<AudioStream> talrorix$seekStream(SoundBufferLibrary library, Identifier location,
            boolean looping, Operation<CompletableFuture<AudioStream>> original,
            @Local(argsOnly = true) SoundInstance instance) {
        // The original call always runs first, so ClientSounds receives the real stream future
        // instead of opening one itself.
        return ClientSounds.wrapStream(instance, original.call(library, location, looping));
    }
}
