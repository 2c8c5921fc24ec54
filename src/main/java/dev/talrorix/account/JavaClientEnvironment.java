/*
 * Supplies the Java client's skin and language to the login code. skin() runs fetch on a network
 * worker thread. fetch reads the current profile's skin texture and returns the cached skin when
 * the texture hash is unchanged. Otherwise it downloads and decodes the PNG and then stores both
 * the hash and the result. Any failure inside fetch is turned into Steve by skin().
 */
package dev.talrorix.account;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;

import dev.talrorix.Talrorix;
import dev.talrorix.bedrock.login.ClientEnvironment;
import dev.talrorix.bedrock.login.SkinData;
import dev.talrorix.bedrock.transport.NetLoops;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/**
 * The Java client's share of {@link ClientEnvironment}: its skin and its language.
 *
 * <p>The skin is the live Java one, downloaded from the player's skin texture URL. The fetched
 * {@linkplain SkinData skin} is cached against the texture hash, so it is only downloaded again
 * when the skin has changed.
 */
final class JavaClientEnvironment implements ClientEnvironment {
    /** Shared client for skin downloads. */
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5L))
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
            .build();

    /** Hash of the texture that {@link #cachedSkin} was built from. */
    private volatile String cachedHash;

    /**
     * The decoded skin from the last successful download, reused only while cachedHash matches the
     * current texture hash.
     */
    private volatile SkinData cachedSkin;

    @Override
    public CompletableFuture<SkinData> skin() {
        // fetch runs off the calling thread; any exception it throws, including a wrapped
        // IOException, reaches exceptionally below.
        return CompletableFuture.supplyAsync(this::fetch, NetLoops.worker())
                .exceptionally(error -> {
                    // A failed download falls back to Steve.
                    Talrorix.LOG.warn("Could not fetch the Java skin, sending Steve: {}", error.getMessage());
                    DebugStats.note("net.skin", "steve (fetch failed)");
                    return SkinData.steve();
                });
    }

    private SkinData fetch() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client instance there is no profile to read, so Steve is returned without any
        // network call.
        if (minecraft == null) {
            return SkinData.steve();
        }

        GameProfile profile = minecraft.getGameProfile();
        MinecraftProfileTextures textures = minecraft.services().sessionService().getTextures(profile);
        MinecraftProfileTexture skin = textures == null ? null : textures.skin();
        if (skin == null || skin.getUrl() == null) {
            DebugStats.note("net.skin", "steve (no Java skin)");
            return SkinData.steve();
        }

        String hash = skin.getHash();
        SkinData cached = this.cachedSkin;
        // A null hash never matches, so a skin without a hash is downloaded again on every call.
        if (cached != null && hash != null && hash.equals(this.cachedHash)) {
            return cached;
        }

        // Only the metadata value "slim" selects slim arms; a missing or other value gives the
        // classic model.
        boolean slim = "slim".equals(skin.getMetadata("model"));
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(skin.getUrl()))
                    .timeout(Duration.ofSeconds(10L))
                    .GET()
                    .build();
            HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 404 / 100 = 4
            // throws.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode());
            }

            SkinData decoded = SkinData.fromPng(response.body(), slim);
            // The cache is updated only after a successful decode, so a failed download keeps the
            // previous entry.
            this.cachedHash = hash;
            this.cachedSkin = decoded;

            DebugStats.note("net.skin", slim ? "java (slim)" : "java");
            return decoded;
        } catch (IOException e) {
            // A Supplier cannot throw checked exceptions, so the failure is wrapped and surfaces
            // in skin()'s exceptionally.
            throw new IllegalStateException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    @Override
    public String languageCode() {
        Minecraft minecraft = Minecraft.getInstance();
        // Passes null to the Bedrock mapping when no client instance exists.
        return ClientEnvironment.bedrockLanguage(minecraft == null ? null : minecraft.options.languageCode);
    }
}
