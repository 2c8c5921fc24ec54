package dev.talrorix.translate.form.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.form.FormImage;
import dev.talrorix.translate.pack.content.PackImage;
import dev.talrorix.translate.pack.content.PackStack;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Loads and caches form images for the HUD renderer.
 *
 * <p>Sources:
 *
 * <p>{@link FormImage.Type#URL}: downloaded once and cached for 24 h under
 * {@code <game>/talrorix/cache/form-images/url/<sha1(url)>}. Requests carry
 * {@code User-Agent: libhttpclient/1.0.0.0} and {@code Accept: *}{@code /*}, and no Origin or
 * Referer.
 *
 * <p>{@link FormImage.Type#PATH}: first looked up in the session pack's converted resources, then
 * in the pack the server sent, then in the public {@linkplain #SAMPLES bedrock-samples} mirror.
 * If all of these fail, item and block paths fall back to the matching Java Edition texture.
 *
 * <p>Every texture is registered under an {@code talrorix:form_image/<sha1>} id so concurrent
 * HUDs can't collide, and released wholesale on disconnect. Everything is bounded: download
 * size, decoded pixels, texture pixels, distinct textures, and in-flight downloads.
 *
 * <p>Larger sources are downsampled with premultiplied-alpha averaging (straight averaging bleeds
 * the RGB of transparent texels into the box edges).
 */
public final class FormImages {
	// Bounds. Download, source-pixel, and decoded-texture limits are the actual HUD controls.
	// Textures are capped at 128 px per edge: 128² RGBA pixels is 64 KiB per image.
	static final int MAX_BYTES = 4 << 20;
	static final int MAX_SOURCE = 2048;
	static final int MAX_TEXTURE = 128;
	static final int MAX_ENTRIES = 256;
	static final int MAX_PENDING = 32;
	/**
	 * 24 h, which is 86,400,000 ms.
	 */
	static final long URL_CACHE_MILLIS = 24 * 60 * 60 * 1000L;
	static final int MAX_CACHE_FILES = 2_000;
	/**
	 * 64 MiB, applied separately to the url and bedrock cache directories.
	 */
	static final long MAX_CACHE_BYTES = 64 * 1024 * 1024;
	private static final Duration HEADER_TIMEOUT = Duration.ofSeconds(15);
	private static final Duration BODY_TIMEOUT = Duration.ofSeconds(15);

	/** User agent sent with every image download. */
	static final String USER_AGENT = "libhttpclient/1.0.0.0";
	private static final String SAMPLES =
		"https://raw.githubusercontent.com/Mojang/bedrock-samples/main/resource_pack/";

	/** Valid result or confirmed absence. */
	private static final FormImageCache<Loaded> CACHE =
		new FormImageCache<>(MAX_ENTRIES, MAX_PENDING, FormImages::release);

	/** Bumped on disconnect so a download that finishes afterwards disposes itself instead of
	 *  registering a texture no HUD will ever reference. */
	private static final AtomicInteger GENERATION = new AtomicInteger();

	/** The per-process cache sweep runs at most once, off the main thread. */
	private static final AtomicBoolean SWEPT = new AtomicBoolean();
	private static final AtomicInteger STORES = new AtomicInteger();

	/**
	 * Daemon threads so pending downloads never keep the game from exiting.
	 */
	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "Talrorix form images");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	/** Hard stop for a slow-loris server: {@code HttpRequest.timeout} covers connect + response
	 *  headers, NOT the (unbounded) body trickle through {@code InputStream.readNBytes}. Without
	 *  this a malicious form can pin a worker-pool thread per icon indefinitely. */
	private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Talrorix form image deadlines");
		t.setDaemon(true);
		return t;
	});

	/**
	 * volatile so the double-checked lock in client() publishes a fully built client.
	 */
	private static volatile @Nullable HttpClient http;
	private static @Nullable PackStack packs;

	private FormImages() {
	}

	/** A loaded texture plus its real pixel size, so the renderer can keep the aspect ratio. */
	public record Loaded(Identifier id, int width, int height) {
	}

	/** Produces a decoded image off the main thread. */
	@FunctionalInterface
	private interface Source {
		@Nullable NativeImage load() throws IOException, InterruptedException;
	}

	/** Returns the texture once it has loaded, null otherwise (downloads in background). */
	public static @Nullable Loaded get(@Nullable FormImage image) {
		if (image == null) return null;
		String key = image.key();
		Loaded cached = CACHE.get(key);
		// A null result that is known is a cached absence, and it returns null without refetching.
		if (cached != null || CACHE.known(key)) return cached;
		if (!CACHE.begin(key)) {
			// Counted so a refused admission is as visible as a failed download.
			DebugStats.inc("formhud.image.deferred");
			return null;
		}

		// Snapshot the pack stack once so the async lambda never re-reads it.
		if (image.type() == FormImage.Type.URL) {
			String url = image.data();
			loadAsync(key, () -> urlImage(url), null);
		} else {
			String path = normalise(image.data());
			// Read once here because packs can be replaced on the main thread while the worker
			// runs.
			PackStack downloaded = packs;
			ResourceManager inClient = Minecraft.getInstance().getResourceManager();
			loadAsync(key, () -> pathImage(inClient, downloaded, path), path);
		}
		return null;
	}

	/**
	 * True while {@code image} is BEING fetched in the background (as opposed to absent or already
	 * loaded). The renderer shows a "loading" placeholder for exactly this window instead of a
	 * blank box that looks broken.
	 */
	public static boolean isLoading(@Nullable FormImage image) {
		return image != null && CACHE.loading(image.key());
	}

	/** Points PATH lookups at the given pack stack, dropping icons cut from the last one. */
	public static void usePacks(@Nullable PackStack stack) {
		// Reference comparison: re-passing the same stack keeps the PATH icons already loaded.
		if (stack == packs) return;
		packs = stack;
		// URL icons do not depend on the pack stack, so they stay cached.
		CACHE.forget(key -> key.startsWith("path:"));
	}

	/** Disconnect. Frees every GPU texture and abandons downloads already in flight. */
	public static void clear() {
		packs = null;
		// Incremented before the cache is cleared, so any finish already queued sees the new
		// generation and disposes its image.
		GENERATION.incrementAndGet();
		CACHE.clear();
	}

	private static void release(Loaded loaded) {
		// Only ours. Java's resources belong to the game.
		if (loaded.id().getNamespace().equals("talrorix")) {
			Minecraft.getInstance().getTextureManager().release(loaded.id());
		}
	}

	/**
	 * Loads off the main thread, registers the texture on it. The caller must already have
	 * reserved the key with {@code CACHE.begin}.
	 */
	private static void loadAsync(String key, Source source, @Nullable String fallbackPath) {
		int generation = GENERATION.get();
		WORKERS.execute(() -> {
			NativeImage image = null;
			String failure = null;
			// A session that ended before this task started skips the load entirely. The verdict
			// is still posted so finish runs.
			if (generation == GENERATION.get()) {
				try {
					image = source.load();
				} catch (IOException | RuntimeException e) {
					failure = e.getMessage();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					failure = "interrupted";
				}
			} else {
				failure = "session ended";
			}
			NativeImage loaded = image;
			String reason = failure;
			// finish always runs on the main thread, success or failure, so every key reserved by
			// CACHE.begin gets a verdict.
			Minecraft.getInstance().execute(() -> finish(key, generation, loaded, reason, fallbackPath));
		});
	}

	/** Main thread. Registers the texture and caches the verdict. */
	private static void finish(String key, int generation, @Nullable NativeImage image,
							   @Nullable String reason, @Nullable String fallbackPath) {
		// Stale result: the image was never handed to a DynamicTexture, so it is closed here.
		if (generation != GENERATION.get()) {
			if (image != null) image.close();
			return;
		}
		if (image == null) {
			// Failed (offline, malformed, over size). Try the Java Edition texture instead.
			Loaded vanilla = fallbackPath == null ? null : javaTexture(fallbackPath);
			// A null verdict is recorded too, which is the confirmed absence that CACHE.known
			// reports on later calls.
			CACHE.finish(key, vanilla);
			if (vanilla == null) {
				DebugStats.inc("formhud.image.failed");
				Talrorix.LOG.debug("Form image {} unavailable: {}", key, reason);
			}
			return;
		}
		Identifier id = Identifier.fromNamespaceAndPath("talrorix",
			"form_image/" + sha1(key));
		Loaded loaded = new Loaded(id, image.getWidth(), image.getHeight());
		// DynamicTexture owns and closes the NativeImage; we keep no shadow pixel copy.
		Minecraft.getInstance().getTextureManager().register(id,
			new DynamicTexture(() -> "Talrorix form image " + key, image));
		if (!CACHE.finish(key, loaded)) {
			// Registered on the main thread but the cache no longer wants it. Don't leak it.
			Minecraft.getInstance().getTextureManager().release(id);
			return;
		}
		DebugStats.inc("formhud.image.loaded");
	}

	private static String normalise(String path) {
		// Example: "\textures\items\Apple.PNG" becomes "textures/items/Apple". Only the extension
		// match ignores case.
		String p = path.replace('\\', '/').strip();
		while (p.startsWith("/")) p = p.substring(1);
		String lower = p.toLowerCase(Locale.ROOT);
		for (String ext : new String[]{".png", ".tga", ".jpg", ".jpeg"}) {
			if (lower.endsWith(ext)) return p.substring(0, p.length() - ext.length());
		}
		return p;
	}

	// ===== Loaders =====

	private static NativeImage urlImage(String url) throws IOException, InterruptedException {
		Path cache = cacheDir().resolve("url").resolve(sha1(url));
		sweepOnce();
		if (Files.isRegularFile(cache)) {
			// store writes a fresh file, so its mtime is when the image was cached.
			long age = System.currentTimeMillis() - Files.getLastModifiedTime(cache).toMillis();
			if (age < URL_CACHE_MILLIS) {
				try {
					return decode(readCapped(cache));
				} catch (IOException e) {
					Files.deleteIfExists(cache); // corrupt, fall through and re-download
				}
			}
		}
		byte[] data = download(url, BODY_TIMEOUT);
		NativeImage image = decode(data);
		// The stored file is the already-shrunk image, so cached entries are at most MAX_TEXTURE
		// per edge.
		store(cache, image);
		return image;
	}

	private static NativeImage pathImage(ResourceManager resources, @Nullable PackStack packStack, String path)
		throws IOException, InterruptedException {
		// Reuse the PNG the session pack registered under the bedrock namespace, if any.
		Identifier sessionPng = Identifier.tryBuild("bedrock", path.toLowerCase(Locale.ROOT) + ".png");
		if (sessionPng != null) {
			Optional<Resource> generated = resources.getResource(sessionPng);
			if (generated.isPresent()) {
				try (InputStream in = generated.get().open()) {
					// One byte beyond the decoder's cap is enough to reject an oversized asset
					// without ever buffering an unbounded resource.
					byte[] bytes = in.readNBytes(MAX_BYTES + 1);
					// An oversized session-pack asset falls through to the next source rather than
					// failing the load.
					if (bytes.length <= MAX_BYTES) {
						DebugStats.inc("formhud.image.fromSessionPack");
						return decode(bytes);
					}
				} catch (IOException e) {
					Talrorix.LOG.debug("Form image {} unreadable from the session pack: {}",
						path, e.getMessage());
				}
			}
		}
		// The server's own pack next: it needs no network.
		PackImage own = packStack == null ? null : packStack.image(path);
		if (own != null) {
			DebugStats.inc("formhud.image.fromPack");
			return shrink(own.width, own.height, own::abgr);
		}
		return sampleImage(path);
	}

	/** The public bedrock-samples resource pack, for textures the server never sent. Tries
	 *  .png, then .tga. */
	private static NativeImage sampleImage(String path) throws IOException, InterruptedException {
		// Example: "textures/ui/a b" becomes "textures/ui/a_b". Rejecting ".." keeps the cache
		// file under the bedrock directory and the request under SAMPLES.
		String safe = path.replaceAll("[^A-Za-z0-9_./-]", "_");
		if (safe.contains("..") || safe.isEmpty()) throw new IOException("bad texture path " + path);
		// ".img" because store writes PNG whichever extension was downloaded.
		Path cache = cacheDir().resolve("bedrock").resolve(safe + ".img");
		if (Files.isRegularFile(cache)) {
			try {
				return decode(readCapped(cache));
			} catch (IOException e) {
				Files.deleteIfExists(cache);
			}
		}
		IOException last = null;
		for (String ext : new String[]{".png", ".tga"}) {
			try {
				byte[] data = download(SAMPLES + safe + ext, BODY_TIMEOUT);
				NativeImage image = decode(data);
				store(cache, image);
				return image;
			} catch (IOException e) {
				last = e;
			}
		}
		// The loop has two entries and exits only by return or catch, so last is set when this
		// line is reached.
		throw last;
	}

	/** Real Java assets resolve against the game's own resources, not the network. */
	private static @Nullable Loaded resourceTexture(@Nullable Identifier id) {
		if (id == null) return null;
		Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
		if (resource.isEmpty()) return null;
		// Read the real size from the PNG header because assets need not be 16x16; anything
		// that isn't a PNG is assumed to be 16x16.
		try (InputStream in = resource.get().open()) {
			// 24 bytes is the 8-byte signature, then IHDR length and type, then width at offset 16
			// and height at offset 20, both big-endian (ByteBuffer's default).
			byte[] header = in.readNBytes(24);
			if (header.length < 24 || header[1] != 'P' || header[2] != 'N' || header[3] != 'G') {
				return new Loaded(id, 16, 16);
			}
			int width = ByteBuffer.wrap(header, 16, 4).getInt();
			int height = ByteBuffer.wrap(header, 20, 4).getInt();
			// A PNG header reporting a zero or negative size gives no texture at all, unlike
			// non-PNG data.
			return width > 0 && height > 0 ? new Loaded(id, width, height) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Maps Bedrock {@code textures/items/} and {@code textures/blocks/} paths to the matching Java
	 * Edition texture. Only used for paths that failed to load.
	 */
	private static @Nullable Loaded javaTexture(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		String folder;
		String name;
		if (p.startsWith("textures/items/")) {
			folder = "item";
			name = p.substring("textures/items/".length());
		} else if (p.startsWith("textures/blocks/")) {
			folder = "block";
			name = p.substring("textures/blocks/".length());
		} else {
			return null;
		}
		// Example: "textures/items/apple" maps to minecraft:textures/item/apple.png.
		return resourceTexture(Identifier.tryBuild("minecraft", "textures/" + folder + "/" + name + ".png"));
	}

	// ===== HTTP =====

	/**
	 * One bounded download: http(s) only, fixed headers, capped body, hard body deadline.
	 */
	static byte[] download(String url, Duration bodyTimeout) throws IOException, InterruptedException {
		URI uri;
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad URL", e);
		}
		// A URI with no scheme becomes "" and is rejected below.
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (!scheme.equals("http") && !scheme.equals("https")) {
			throw new IOException("unsupported scheme " + scheme);
		}
		// No Origin, no Referer.
		HttpRequest request = HttpRequest.newBuilder(uri)
			.timeout(HEADER_TIMEOUT)
			.header("User-Agent", USER_AGENT)
			.header("Accept", "*/*")
			.GET()
			.build();
		HttpResponse<InputStream> response = client().send(request,
			HttpResponse.BodyHandlers.ofInputStream());
		// HttpRequest.timeout covers only connect + response headers; the body read below has no
		// deadline of its own. Without this, a slow-loris server blocks a worker-pool thread
		// indefinitely per icon. Closing the response stream from this watchdog makes the
		// blocking readNBytes fail with an IOException.
		InputStream responseBody = response.body();
		AtomicBoolean bodyTimedOut = new AtomicBoolean();
		ScheduledFuture<?> watchdog = DEADLINES.schedule(() -> {
			bodyTimedOut.set(true);
			closeQuietly(responseBody);
		}, bodyTimeout.toMillis(), TimeUnit.MILLISECONDS);
		try (InputStream in = responseBody) {
			// The status is checked inside the try, so a non-2xx response still has its body
			// stream closed.
			if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode());
			OptionalLong length = response.headers().firstValueAsLong("Content-Length");
			// Rejected early only when the header is present. The capped read below still enforces
			// the limit when it is absent or understated.
			if (length.isPresent() && length.getAsLong() > MAX_BYTES) {
				throw new IOException("image larger than " + MAX_BYTES + " bytes");
			}
			// Reading one byte past the cap is how an oversized body is told apart from one
			// exactly MAX_BYTES long.
			byte[] data = in.readNBytes(MAX_BYTES + 1);
			// A closed stream can also end readNBytes with a short array instead of an exception.
			// This flag stops that partial body from being decoded as an image.
			if (bodyTimedOut.get()) throw new IOException("image download timed out");
			if (data.length > MAX_BYTES) throw new IOException("image larger than " + MAX_BYTES + " bytes");
			return data;
		} catch (IOException e) {
			// If the watchdog is what closed the stream, surface a clear timeout instead of an
			// opaque EOFException.
			if (bodyTimedOut.get()) throw new IOException("image download timed out", e);
			throw e;
		} finally {
			// cancel(false) only stops a watchdog that has not yet fired. After a normal return
			// the stream is already closed by try-with-resources.
			watchdog.cancel(false);
		}
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException ignored) {
			// The reader sees the failure itself.
		}
	}

	private static HttpClient client() {
		HttpClient c = http;
		if (c == null) {
			synchronized (FormImages.class) {
				c = http;
				if (c == null) {
					// Plain HTTP/1.1, not the JDK default (h2c upgrade).
					c = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
						.followRedirects(HttpClient.Redirect.NORMAL)
						.connectTimeout(Duration.ofSeconds(8)).build();
					http = c;
				}
			}
		}
		return c;
	}

	private static byte[] readCapped(Path file) throws IOException {
		// Checking the size before reading keeps an oversized cache file out of memory.
		if (Files.size(file) > MAX_BYTES) throw new IOException("cached image too large");
		return Files.readAllBytes(file);
	}

	/** PNG-encode into the cache so the decode path stays one path for fresh and cached data. */
	private static void store(Path file, NativeImage image) {
		// Cache is an optimisation; a full disk or read-only cache dir must not break displaying.
		try {
			Files.createDirectories(file.getParent());
			// Written to a sibling and then moved atomically, so a reader never sees a
			// half-written file. A failed move is caught below like any other IOException.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			image.writeToFile(tmp);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Talrorix.LOG.debug("Could not cache form image {}: {}", file, e.getMessage());
			return; // nothing new on disk, nothing to bound
		}
		// Re-bound the URL cache every 64 stored images.
		if (STORES.incrementAndGet() % 64 == 0) {
			sweep(cacheDir().resolve("url"), URL_CACHE_MILLIS, MAX_CACHE_FILES, MAX_CACHE_BYTES);
		}
	}

	/** Runs once, on a pool thread, at the first URL download of the process. The
	 *  bedrock-samples cache is bounded too, but never expires by age. */
	private static void sweepOnce() {
		// compareAndSet lets exactly one caller per process run the sweep.
		if (!SWEPT.compareAndSet(false, true)) return;
		sweep(cacheDir().resolve("url"), URL_CACHE_MILLIS, MAX_CACHE_FILES, MAX_CACHE_BYTES);
		sweep(cacheDir().resolve("bedrock"), -1, MAX_CACHE_FILES, MAX_CACHE_BYTES);
	}

	/** Deletes expired files (unless {@code maxAgeMillis} is negative), then, if still over a
	 *  cap, deletes oldest first until both count and size are at 3/4 of their caps. */
	static void sweep(Path dir, long maxAgeMillis, int maxFiles, long maxBytes) {
		if (!Files.isDirectory(dir)) return;
		List<long[]> stats = new ArrayList<>(); // [mtime, size]
		List<Path> paths = new ArrayList<>();
		long now = System.currentTimeMillis();
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				try {
					FileTime modified = Files.getLastModifiedTime(file);
					long size = Files.size(file);
					// A negative maxAgeMillis turns off expiry, which is how the bedrock cache is
					// swept.
					if (maxAgeMillis >= 0 && now - modified.toMillis() >= maxAgeMillis) {
						Files.deleteIfExists(file);
						continue;
					}
					paths.add(file);
					stats.add(new long[]{modified.toMillis(), size});
				} catch (IOException ignored) {
					// The file vanished or is unreadable; skip it.
				}
			}
		} catch (IOException | RuntimeException e) {
			Talrorix.LOG.debug("Could not sweep form image cache {}: {}", dir, e.getMessage());
			return;
		}
		long totalBytes = stats.stream().mapToLong(s -> s[1]).sum();
		if (paths.size() <= maxFiles && totalBytes <= maxBytes) return;
		// Oldest (lowest mtime) first.
		Integer[] order = new Integer[paths.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Long.compare(stats.get(a)[0], stats.get(b)[0]));
		int remaining = paths.size();
		for (int i : order) {
			// Trimming to 3/4 of the caps means the next few stores do not trigger another sweep.
			// For example, 2,000 files trims to 1,500 and 64 MiB trims to 48 MiB. The caps are
			// multiplied in long.
			if (remaining <= maxFiles * 3L / 4 && totalBytes <= maxBytes * 3L / 4) break;
			try {
				Files.deleteIfExists(paths.get(i));
				remaining--;
				totalBytes -= stats.get(i)[1];
			} catch (IOException e) {
				// Leave the file; a later sweep retries it.
			}
		}
		DebugStats.inc("formhud.image.cacheSwept");
	}

	private static Path cacheDir() {
		return FabricLoader.getInstance().getGameDir()
			.resolve("talrorix")
			.resolve("cache")
			.resolve("form-images");
	}

	// ===== Decoding =====

	/** [width, height] of the texture, scaled to fit MAX_TEXTURE. Pure, for tests. */
	static int[] targetSize(int width, int height) {
		if (width <= MAX_TEXTURE && height <= MAX_TEXTURE) return new int[]{width, height};
		// round() and not floor, so an edge that should land exactly on 128 isn't cut to 127.
		double scale = Math.min(MAX_TEXTURE / (double) width, MAX_TEXTURE / (double) height);
		return new int[]{Math.max(1, (int) Math.round(width * scale)),
			Math.max(1, (int) Math.round(height * scale))};
	}

	/** The ABGR source pixel at (x, y). Keeps the arithmetic free of NativeImage so it stays
	 *  unit-testable. */
	@FunctionalInterface
	interface Pixels {
		int abgr(int x, int y);
	}

	/**
	 * Box-average downsample with premultiplied alpha. Straight averaging is wrong for this, it
	 * mixes the RGB of fully transparent texels into the result, so an icon with transparent edges
	 * gains a dark or coloured halo around its opaque area. Pure, for tests.
	 *
	 * @return ABGR, matching {@link NativeImage#setPixelABGR}.
	 */
	static int[] shrinkPixels(int sw, int sh, int tw, int th, Pixels pixels) {
		int[] out = new int[tw * th];
		for (int ty = 0; ty < th; ty++) {
			// Source box for target row ty is rows [ty*sh/th, (ty+1)*sh/th), multiplied in long.
			// For example, sh=300 and th=128 gives row 0 the rows 0..1 and row 1 the rows 2..3.
			// Math.max keeps every box at least one row tall even when th exceeds sh.
			int y0 = (int) ((long) ty * sh / th);
			int y1 = Math.max(y0 + 1, (int) ((long) (ty + 1) * sh / th));
			for (int tx = 0; tx < tw; tx++) {
				int x0 = (int) ((long) tx * sw / tw);
				int x1 = Math.max(x0 + 1, (int) ((long) (tx + 1) * sw / tw));
				long r = 0, g = 0, b = 0, a = 0;
				int n = 0;
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						int p = pixels.abgr(x, y);
						int pa = p >>> 24;
						// Each channel is weighted by its own alpha. An opaque red texel next to a
						// fully transparent black one sums to r=65025, a=255, so outR=255 and
						// outA=round(255/2)=128. A straight average would give a dark half-red.
						r += (p & 0xff) * pa;
						g += ((p >>> 8) & 0xff) * pa;
						b += ((p >>> 16) & 0xff) * pa;
						a += pa;
						n++;
					}
				}
				int abgr = 0;
				// A box with no alpha at all stays 0, because there is no colour to divide out.
				if (a > 0) {
					int outR = (int) (r / a);
					int outG = (int) (g / a);
					int outB = (int) (b / a);
					// Alpha is averaged over every texel in the box, transparent ones included,
					// while RGB is divided only by the summed alpha.
					int outA = (int) Math.round((double) a / n);
					abgr = (outA << 24) | (outB << 16) | (outG << 8) | outR;
				}
				out[ty * tw + tx] = abgr;
			}
		}
		return out;
	}

	private static NativeImage shrink(int width, int height, Pixels source) throws IOException {
		// Pack images reach shrink directly, without decode's MAX_SOURCE check, so this 4096 bound
		// is the only size limit on that path.
		if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
			throw new IOException("image size " + width + "x" + height);
		}
		int[] size = targetSize(width, height);
		// Null means the size is unchanged, and source pixels are copied through as they are.
		int[] pixels = size[0] == width && size[1] == height
			? null : shrinkPixels(width, height, size[0], size[1], source);
		NativeImage out = new NativeImage(size[0], size[1], false);
		for (int y = 0; y < size[1]; y++) {
			for (int x = 0; x < size[0]; x++) {
				out.setPixelABGR(x, y, pixels == null ? source.abgr(x, y) : pixels[y * size[0] + x]);
			}
		}
		return out;
	}

	/**
	 * PNG goes through stb_image; JPEG and TGA through {@link PackImage#decode}. Anything else is
	 * rejected. Source dimensions are checked against MAX_SOURCE before the pixels are decoded.
	 */
	static NativeImage decode(byte[] bytes) throws IOException {
		if (bytes.length == 0) throw new IOException("empty image");
		if (pngSignature(bytes)) {
			return decodePng(bytes);
		}
		if (PackImage.isJpg(bytes) || looksLikeTga(bytes)) {
			// The header's dimensions are untrusted: reject absurd sizes before decoding, then
			// check the decoded image again.
			int[] size = PackImage.size(bytes);
			// The header's size is checked first, so an absurd claim is refused before any pixels
			// are allocated.
			if (size == null || size[0] <= 0 || size[1] <= 0
				|| size[0] > MAX_SOURCE || size[1] > MAX_SOURCE) {
				throw new IOException("image size " + (size == null
					? "unknown" : size[0] + "x" + size[1]));
			}
			PackImage image = PackImage.decode(bytes);
			if (image == null) throw new IOException("cannot decode image");
			if (image.width > MAX_SOURCE || image.height > MAX_SOURCE) {
				throw new IOException("image size " + image.width + "x" + image.height);
			}
			return shrink(image.width, image.height, image::abgr);
		}
		throw new IOException("unsupported image format");
	}

	/**
	 * More than 8 bytes, so a file holding only the signature is not taken as a PNG.
	 */
	static boolean pngSignature(byte[] bytes) {
		return bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P'
			&& bytes[2] == 'N' && bytes[3] == 'G' && bytes[4] == 13 && bytes[5] == 10
			&& bytes[6] == 26 && bytes[7] == 10;
	}

	/** TGA has no magic. Conservatively accept only the documented header combinations. */
	static boolean looksLikeTga(byte[] bytes) {
		if (bytes.length < 18) return false;
		int colorMap = bytes[1] & 0xff;
		int type = bytes[2] & 0xff;
		int depth = bytes[16] & 0xff;
		// The colour map type may only be 0 or 1.
		if (colorMap > 1) return false;
		return switch (type) {
			// Types 1/9 are colour-mapped, 2/10 truecolour and 3/11 grayscale. The second of each
			// pair is run-length encoded.
			case 1, 9 -> colorMap == 1 && (depth == 8 || depth == 16);
			case 2, 10 -> colorMap == 0 && (depth == 15 || depth == 16
				|| depth == 24 || depth == 32);
			case 3, 11 -> colorMap == 0 && (depth == 8 || depth == 16);
			default -> false;
		};
	}

	private static NativeImage decodePng(byte[] bytes) throws IOException {
		// stbi_info_from_memory only reads the header, so the size is checked before any
		// pixels are decoded.
		ByteBuffer input = MemoryUtil.memAlloc(bytes.length);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			input.put(bytes).flip();
			IntBuffer w = stack.mallocInt(1);
			IntBuffer h = stack.mallocInt(1);
			IntBuffer comp = stack.mallocInt(1);
			if (!STBImage.stbi_info_from_memory(input, w, h, comp)) {
				throw new IOException("cannot decode image: " + STBImage.stbi_failure_reason());
			}
			if (w.get(0) <= 0 || h.get(0) <= 0
				|| w.get(0) > MAX_SOURCE || h.get(0) > MAX_SOURCE) {
				throw new IOException("image size " + w.get(0) + "x" + h.get(0));
			}
			// Asking for 4 channels makes stb return RGBA whatever the file's own component count
			// is.
			ByteBuffer pixels = STBImage.stbi_load_from_memory(input, w, h, comp, 4);
			if (pixels == null) {
				throw new IOException("cannot decode image: " + STBImage.stbi_failure_reason());
			}
			try {
				// Recheck after decode: the load reports the dimensions it actually used.
				int width = w.get(0);
				int height = h.get(0);
				if (width <= 0 || height <= 0
					|| width > MAX_SOURCE || height > MAX_SOURCE) {
					throw new IOException("image size " + width + "x" + height);
				}
				// RGBA bytes read little-endian give the ABGR ints NativeImage expects.
				ByteBuffer rgba = pixels.order(ByteOrder.LITTLE_ENDIAN);
				return shrink(width, height,
					(x, y) -> rgba.getInt((y * width + x) * 4));
			} finally {
				// Freed even when shrink throws. shrink has already copied every pixel into the
				// NativeImage, so nothing reads this buffer afterwards.
				STBImage.stbi_image_free(pixels);
			}
		} finally {
			MemoryUtil.memFree(input);
		}
	}

	private static String sha1(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
				.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
