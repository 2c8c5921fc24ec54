/*
 * Brings SessionPacks into the loading and disconnect cleanup of the client's downloaded packs.
 * loadRequestedPacks builds a file-backed supplier for each pack path, and that path is first
 * offered to SessionPacks; vanilla construction runs only when SessionPacks returns null. At the
 * head of cleanupAfterDisconnect, SessionPacks drops its state before vanilla cleans up.
 */
package dev.talrorix.mixin.pack;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.talrorix.translate.pack.SessionPacks;

import java.nio.file.Path;

import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The session pack in the client's downloaded-pack source: its marker path opens from memory,
 * and its bookkeeping is dropped with the source's own cleanup on disconnect.
 */
@Mixin(DownloadedPackSource.class)
public abstract class DownloadedPackSourceMixin {

    /** A path {@link SessionPacks} pushed opens its in-memory pack; any other path is a zip file. */
    @WrapOperation(method = "loadRequestedPacks", at = @At(value = "NEW",
            target = "(Ljava/nio/file/Path;)Lnet/minecraft/server/packs/FilePackResources$FileResourcesSupplier;"))
    private FilePackResources.FileResourcesSupplier talrorix$sessionPack(Path path,
            Operation<FilePackResources.FileResourcesSupplier> original) {
        FilePackResources.FileResourcesSupplier session = SessionPacks.supplier(path);
        // For a session path the original constructor is never called, so no zip file is opened
        // for it.
        return session != null ? session : original.call(path);
    }

    @Inject(method = "cleanupAfterDisconnect", at = @At("HEAD"))
    private void talrorix$dropSessionPack(CallbackInfo ci) {
        SessionPacks.onDisconnectCleanup();
    }
}
