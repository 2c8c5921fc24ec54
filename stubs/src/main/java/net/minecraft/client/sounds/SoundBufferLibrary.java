// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

public class SoundBufferLibrary {
    private final ResourceProvider resourceManager;
    private final Map<Identifier, CompletableFuture<SoundBuffer>> cache = new HashMap<>();

    public SoundBufferLibrary(ResourceProvider resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Both lookups always fail with FileNotFoundException here and never touch the resource
     * provider; the game loads and decodes the files.
     */
    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier location) {
        return cache.computeIfAbsent(location, id -> CompletableFuture.failedFuture(new FileNotFoundException(id.toString())));
    }

    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException(location.toString()));
    }
}
