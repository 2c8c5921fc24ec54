package dev.talrorix.ui.widget;

import com.mojang.blaze3d.platform.NativeImage;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.account.MicrosoftAccount;
import dev.talrorix.bedrock.transport.ServiceEndpoints;
import dev.talrorix.debug.DebugStats;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Downloads and caches Xbox gamerpics for account faces. Until a picture is loaded, the default player face is
 * drawn instead.
 */
public final class AccountFaces {

    /** Downloads in flight at once. */
    static final int MAX_IN_FLIGHT = 4;

    /** Most picture textures held at once. */
    static final int MAX_TEXTURES = 128;

    /** Largest picture accepted. */
    private static final int MAX_BYTES = 256 * 1024;

    /** How long a picture counts as wanted after it was last asked for. */
    private static final long WANTED_FOR_NANOS = 2_000_000_000L;

    /** How long before a failed download is tried again. */
    private static final long RETRY_AFTER_NANOS = 60_000_000_000L;

    /**
     * Textures the queue drops are released from the texture manager, so at most MAX_TEXTURES stay
     * registered.
     */
    private static final PictureQueue<Identifier> QUEUE = new PictureQueue<>(
        MAX_IN_FLIGHT,
        MAX_TEXTURES,
        WANTED_FOR_NANOS,
        RETRY_AFTER_NANOS,
        AccountFaces::download,
        (url, texture) -> Minecraft.getInstance().getTextureManager().release(texture)
    );

    /**
     * Each upload takes a new number, so no two gamerpic textures share an id during a run.
     */
    private static final AtomicInteger TEXTURE_IDS = new AtomicInteger();

    /** Built on first use. */
    private static volatile HttpClient http;

    private AccountFaces() {}

    /**
     * Draws {@code account}'s gamerpic at {@code (x, y)}, or the default face until it has loaded.
     * <p>
     * {@code account} may be {@code null}.
     */
    public static void draw(GuiGraphicsExtractor graphics, Account account, int x, int y, int size) {
        String picture = account instanceof MicrosoftAccount microsoft ? microsoft.gamerpicUrl() : null;
        draw(graphics, picture, account == null ? null : account.uuid(), x, y, size);
    }

    /**
     * Draws the picture at {@code pictureUrl}, or the default face until it has loaded.
     *
     * @param pictureUrl the Xbox picture URL, or {@code null}.
     * @param fallback   the UUID that picks the default skin, or {@code null} for the standard one.
     */
    public static void draw(
        GuiGraphicsExtractor graphics,
        @Nullable String pictureUrl,
        @Nullable UUID fallback,
        int x,
        int y,
        int size
    ) {
        String url = imageUrl(pictureUrl);
        if (url != null) {
            // The current time lets the queue judge the wanted and retry windows. null means not
            // loaded yet, still downloading or failed.
            Identifier texture = QUEUE.get(url, System.nanoTime());
            if (texture != null) {
                // The whole texture is scaled to size × size.
                graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, size, size, size, size);
                return;
            }
        }
        PlayerFaceExtractor.extractRenderState(
            graphics,
            fallback == null ? DefaultPlayerSkin.getDefaultSkin() : DefaultPlayerSkin.get(fallback),
            x,
            y,
            size
        );
    }

    /**
     * Turns a raw Xbox picture URL into an HTTPS URL for a 64x64 PNG.
     *
     * @param raw Xbox-supplied picture URL, or {@code null}.
     * @return the URL to download, or {@code null} when there is none.
     */
    public static String imageUrl(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String url = raw.strip();
        // The lowered copy is used only for matching the scheme and host, so the path keeps its
        // case.
        String lower = url.toLowerCase(Locale.ROOT);

        if (lower.startsWith("http://images-eds.xboxlive.com/")) {
            // HTTPS for this host is served by its SSL variant.
            url = "https://images-eds-ssl.xboxlive.com/" + url.substring("http://images-eds.xboxlive.com/".length());
        } else if (lower.startsWith("http://")) {
            // Any other http host is tried as the same URL over https.
            url = "https://" + url.substring("http://".length());
        } else if (!lower.startsWith("https://")) {
            // Only HTTP(S) URLs are downloaded.
            return null;
        }

        String separator = url.indexOf('?') >= 0 ? "&" : "?";
        // The check covers the whole URL without regard to case, so "format=" anywhere keeps the
        // existing format.
        if (!url.toLowerCase(Locale.ROOT).contains("format=")) {
            url += separator + "format=png";
            separator = "&";
        }
        return url + separator + "w=64&h=64";
    }

    /** Downloads the picture, then hands the bytes to the client thread to register the texture. */
    private static void download(String url) {
        URI target;
        try {
            // The URL is routed and checked before any request is made. A rejected target counts
            // as a failed download.
            target = ServiceEndpoints.route(URI.create(url));
            ServiceEndpoints.checkAllowed(target);
        } catch (IOException | IllegalArgumentException e) {
            failed(url, e.toString());
            return;
        }

        HttpRequest request = HttpRequest.newBuilder(target)
            .timeout(Duration.ofSeconds(10))
            .header("Accept", "image/png")
            .GET()
            .build();
        client()
            .sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
            .whenComplete((response, error) -> {
                // error is checked first because response is null when it is set. The size limit
                // applies after the whole body has been read, and an oversized 2xx body is
                // reported with its status code.
                if (error != null || response.statusCode() / 100 != 2 || response.body().length > MAX_BYTES) {
                    Minecraft
                        .getInstance()
                        .execute(() -> failed(url, error != null ? error.toString() : "HTTP " + response.statusCode()));
                    return;
                }

                byte[] bytes = response.body();
                // The texture is registered on the client thread, and only from the bytes of a
                // complete response within the limit.
                Minecraft.getInstance().execute(() -> upload(url, bytes));
            });
    }

    private static void failed(String url, String why) {
        DebugStats.inc("frontend.gamerpicFailures");
        Talrorix.LOG.debug("Could not load an Xbox picture: {}", why);
        QUEUE.finished(url, null, System.nanoTime());
    }

    /** Runs on the client thread: registers a texture built from the downloaded bytes. */
    private static void upload(String url, byte[] bytes) {
        // The id is taken before decoding, so a failed decode simply skips a number.
        Identifier id = Identifier.fromNamespaceAndPath("talrorix", "gamerpic/" + TEXTURE_IDS.incrementAndGet());
        try {
            NativeImage image = NativeImage.read(bytes);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "Talrorix gamerpic", image));
        } catch (IOException | RuntimeException e) {
            failed(url, "not a usable PNG: " + e);
            return;
        }

        DebugStats.inc("frontend.gamerpics");
        QUEUE.finished(url, id, System.nanoTime());
    }

    private static HttpClient client() {
        // Double-checked locking on a volatile field builds at most one client, even when first
        // use races.
        HttpClient client = http;
        if (client == null) {
            synchronized (AccountFaces.class) {
                client = http;
                if (client == null) {
                    http = client = newClient(ServiceEndpoints.dev());
                }
            }
        }
        return client;
    }

    /** @param dev whether dev endpoints are in use; redirects are then not followed. */
    static HttpClient newClient(boolean dev) {
        return HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(dev ? HttpClient.Redirect.NEVER : HttpClient.Redirect.NORMAL)
            .build();
    }
}
