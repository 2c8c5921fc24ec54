package dev.talrorix.translate.pack;

import com.google.gson.JsonElement;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.LenientJson;
import dev.talrorix.translate.pack.content.PackImage;
import dev.talrorix.translate.pack.model.Geometry;
import dev.talrorix.translate.pack.model.GeometryParser;
import dev.talrorix.translate.pack.model.RenderController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * The vanilla Bedrock client assets custom entities build on (entity geometry, render
 * controllers and textures), fetched from Mojang's open-source {@code bedrock-samples}
 * repository. Only the fixed folders below are served and every file is cached under a pinned
 * version tag. Every fetch degrades to a null result and never propagates.
 */
public final class VanillaAssets {
	private VanillaAssets() {}

	/**
	 * The {@code bedrock-samples} release every fetched asset is pinned to.
	 */
	public static final String TAG = "v1.26.60.5";

	/**
	 * URLs and cacheDir() both embed TAG, so changing the pin also moves the cache directory.
	 */
	private static final String RAW =
			"https://raw.githubusercontent.com/Mojang/bedrock-samples/" + TAG + "/resource_pack/";
	private static final String GEOMETRY_DIR = "models/entity/";
	private static final String LISTING =
			"https://api.github.com/repos/Mojang/bedrock-samples/contents/resource_pack/"
					+ "models/entity?ref=" + TAG;
	private static final String CONTROLLER_DIR = "render_controllers/";
	private static final String CONTROLLER_LISTING =
			"https://api.github.com/repos/Mojang/bedrock-samples/contents/resource_pack/"
					+ "render_controllers?ref=" + TAG;

	/**
	 * Per-file byte cap.
	 */
	static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
	/**
	 * Most files any listing may name.
	 */
	static final int MAX_GEOMETRY_FILES = 1024;
	/**
	 * Cooldown before a failed batch is retried (a partial-failure retry re-downloads only its
	 * failed files - every fetched file is cached on disk).
	 */
	static final long RETRY_MS = 60_000L;

	private static final Pattern SAFE = Pattern.compile("[a-z0-9_][a-z0-9_./-]*");

	private static final Map<String, CompletableFuture<byte @Nullable []>> FILES =
			new ConcurrentHashMap<>();
	private static final Batch GEOMETRY = new Batch();
	/**
	 * Bumped after every geometry or controller batch and on a cache reset, so consumers that
	 * cached a miss while a batch was pending can recompute.
	 */
	private static final AtomicInteger GENERATION = new AtomicInteger();
	private static volatile GeometryParser.@Nullable Library geometry;
	private static final Batch CONTROLLERS = new Batch();
	private static volatile @Nullable Map<String, RenderController> controllers;

	/**
	 * Seam: the clock backoff cooldowns read (tests step it to test retry and failure timing
	 * without sleeping).
	 */
	static volatile LongSupplier clock = System::currentTimeMillis;

	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	/**
	 * The lazily built HTTP client, and the test seams: a cache directory override and the
	 * offline switch.
	 */
	private static volatile @Nullable HttpClient http;
	private static volatile @Nullable Path cacheOverride;
	private static volatile boolean offline;

	private record Fetched(List<byte @Nullable []> files, boolean complete) {}

	/**
	 * Tracks one folder's fetch (geometry files or controller jsons): one batch in flight and
	 * a cooldown before a failed batch is retried, hence CAS and volatiles.
	 */
	private static final class Batch {
		private final AtomicBoolean loading = new AtomicBoolean();
		private volatile boolean requested;
		private volatile long retryAt = Long.MAX_VALUE;

		/**
		 * Start a batch; false while one runs or inside its retry cooldown. While pending, a
		 * request is a no-op rather than refire.
		 */
		boolean begin() {
			// The first call passes because requested starts false. After a complete batch retryAt
			// is Long.MAX_VALUE, so every later call returns false and a finished folder is never
			// fetched again. After a failed batch, calls return false until the cooldown runs out.
			if (requested && clock.getAsLong() < retryAt) {
				return false;
			}
			// Only one caller can win this CAS, so two threads that miss at once cannot start two
			// batches for the same folder.
			if (!loading.compareAndSet(false, true)) {
				return false;
			}
			requested = true;
			retryAt = Long.MAX_VALUE;
			return true;
		}

		/**
		 * Close a batch; the cooldown re-arms from the END of the fetch so a slow fetch does
		 * not outlive its own backoff.
		 */
		void end(boolean complete) {
			// A complete batch disarms retries for good. A failed one allows the next try RETRY_MS
			// after the fetch ends: a batch ending at t=10_000 may be retried from t=70_000.
			retryAt = complete ? Long.MAX_VALUE : clock.getAsLong() + RETRY_MS;
			loading.set(false);
		}

		boolean loading() {
			return loading.get();
		}

		/**
		 * Clearing requested lets the next begin() start at once, without any cooldown.
		 */
		void reset() {
			loading.set(false);
			requested = false;
			retryAt = Long.MAX_VALUE;
		}
	}

	/**
	 * Shape gate for served paths: safe lowercase characters, no traversal, and only the
	 * textures, models and render controller folders.
	 */
	static boolean allowed(String path) {
		// SAFE admits no uppercase, so callers lowercase before calling this. The first character
		// cannot be '.', '/' or '-', which rules out absolute and hidden paths.
		return path != null && path.length() <= 200
				&& SAFE.matcher(path).matches()
				&& !path.contains("..") && !path.contains("//")
				&& (path.startsWith("textures/") || path.startsWith("models/")
				|| path.startsWith(CONTROLLER_DIR));
	}

	/**
	 * The vanilla file, downloaded on first use and cached under
	 * {@code <gameDir>/talrorix/cache/bedrock-samples/<tag>/}. Null when offline with no cache,
	 * or the file is not in the pack (the caller degrades).
	 */
	public static CompletableFuture<byte @Nullable []> file(String path) {
		// A null path becomes a key that allowed() rejects, so it yields a completed null rather
		// than throwing.
		String key = path == null ? "" : path.toLowerCase(java.util.Locale.ROOT);
		if (!allowed(key)) {
			return CompletableFuture.completedFuture(null);
		}
		// One shared future per lowercased path, so concurrent callers reuse a single read or
		// download. A null result stays cached until fetchFolder evicts it or useCacheOnly clears
		// the map.
		return FILES.computeIfAbsent(key, VanillaAssets::load);
	}

	/**
	 * A vanilla texture, given with or without a {@code .png} or {@code .tga} extension;
	 * {@link PackImage#decode} reads the bytes.
	 */
	public static CompletableFuture<@Nullable PackImage> image(String path) {
		String base = path == null ? "" : path.toLowerCase(java.util.Locale.ROOT);
		// Strip a four-character extension: "textures/entity/pig.PNG" lowercases and strips to
		// "textures/entity/pig".
		if (base.endsWith(".png") || base.endsWith(".tga")) {
			base = base.substring(0, base.length() - 4);
		}
		if (!allowed(base)) {
			return CompletableFuture.completedFuture(null);
		}
		// Try the `.png` first, then fall back to a `.tga` before giving up.
		String png = base + ".png";
		String tga = base + ".tga";
		// The .tga is only requested when the .png resolved to null.
		return file(png).thenCompose(bytes -> bytes != null
				? CompletableFuture.completedFuture(bytes)
				: file(tga)
		).thenApplyAsync(bytes -> {
			PackImage image = PackImage.decode(bytes);
			DebugStats.inc(image != null ? "pack.vanilla.textures" : "pack.vanilla.texturesMissing");
			return image;
		}, PackWorkers.executor());
	}

	/**
	 * A vanilla geometry model by its geometry id, or null while the library has not loaded
	 * yet (a miss kicks the background fetch). Never blocks; consumers that cached a null can
	 * watch {@link #geometryGeneration} to recompute.
	 */
	public static @Nullable Geometry geometry(String id) {
		GeometryParser.Library library = geometry;
		// A loaded library that lacks the id also calls requestGeometry. After a complete batch,
		// begin() turns that call into a no-op.
		Geometry found = library == null ? null : library.get(id);
		if (found == null) {
			requestGeometry();
		}
		return found;
	}

	/**
	 * A vanilla geometry source in its raw form by id, or null while the library has not
	 * loaded. Does not kick a fetch.
	 */
	public static GeometryParser.@Nullable Raw rawGeometry(String id) {
		GeometryParser.Library library = geometry;
		return library == null ? null : library.raw(id);
	}

	/**
	 * Whether the geometry batch is in flight: consumers that resolve nothing while this holds
	 * should not commit permanently, so a deferred batch resolves the false miss instead of
	 * pinning it.
	 */
	public static boolean geometryPending() {
		return GEOMETRY.loading();
	}

	/**
	 * Counts library changes: a consumer caches a null {@link #geometry} answer and recomputes
	 * when this moves.
	 */
	public static int geometryGeneration() {
		return GENERATION.get();
	}

	/**
	 * Kick the vanilla geometry fetch (a batch). A library is only replaced by one at least as
	 * large; failure leaves the previous library (or none) in place and arms the retry cooldown.
	 */
	public static void requestGeometry() {
		if (!GEOMETRY.begin()) {
			return;
		}
		fetchFolder(LISTING, GEOMETRY_DIR).thenApplyAsync(fetched -> {
			GeometryParser.Library library = new GeometryParser.Library();
			int read = 0;
			for (byte[] bytes : fetched.files()) {
				if (bytes == null) {
					continue;
				}
				try {
					library.addAll(GeometryParser.parse(LenientJson.parseObject(bytes)));
					read++;
				} catch (RuntimeException e) {
					DebugStats.inc("pack.vanilla.geometryUnreadable");
				}
			}
			Talrorix.LOG.info("Vanilla Bedrock entity geometry: {} files, {} geometries",
					read, library.size());
			return new Loaded<>(library, fetched.complete());
		}, PackWorkers.executor()).whenComplete((loaded, error) -> {
			GeometryParser.Library previous = geometry;
			GeometryParser.Library library = loaded == null ? null : loaded.value();
			boolean complete = loaded != null && loaded.complete();
			// Never regress: a partial refetch must not replace a bigger library (it would shed
			// geometry ids) - keep the previous set and retry the batch instead.
			if (library != null && library.size() > 0
					&& (previous == null || library.size() >= previous.size())) {
				DebugStats.note("pack.vanilla.geometries", Integer.toString(library.size()));
				geometry = library;
			}
			// Warn when nothing is loaded or the batch was partial. "all of " is filled in only
			// when some library is already in use.
			if (geometry == null || !complete) {
				DebugStats.inc("pack.vanilla.geometryFailed");
				warnOnce("geometry", "Could not fetch {}the vanilla Bedrock entity geometry from "
						+ "bedrock-samples{}; custom entities built on it stay hidden until it is "
						+ "fetched again", geometry == null ? "" : "all of ", error);
			}
			// End the batch before bumping the generation, so a consumer that sees the new
			// generation also sees geometryPending() as false.
			GEOMETRY.end(complete);
			GENERATION.incrementAndGet();
		});
	}

	/**
	 * A vanilla Bedrock render controller by id (case-insensitive), or null while the
	 * controllers have not loaded yet (a miss kicks the background fetch).
	 */
	public static @Nullable RenderController renderController(String id) {
		Map<String, RenderController> loaded = controllers;
		RenderController found = loaded == null || id == null
				? null : loaded.get(id.toLowerCase(java.util.Locale.ROOT));
		if (found == null) {
			requestControllers();
		}
		return found;
	}

	/**
	 * Whether the controller fetch is in flight (the same contract as {@link #geometryPending}).
	 */
	public static boolean controllersPending() {
		return CONTROLLERS.loading();
	}

	/**
	 * Kick the render-controller fetch (a batch). Newly loaded controllers are merged over the
	 * previously loaded ones.
	 */
	public static void requestControllers() {
		if (!CONTROLLERS.begin()) {
			return;
		}
		fetchFolder(CONTROLLER_LISTING, CONTROLLER_DIR).thenApplyAsync(fetched -> {
			Map<String, RenderController> out = new HashMap<>();
			for (byte[] bytes : fetched.files()) {
				if (bytes == null) {
					continue;
				}
				try {
					for (RenderController controller : RenderController.parse(
							LenientJson.parseObject(bytes))) {
						// When several files define the same id, the one listed later in the
						// folder wins.
						out.put(controller.id(), controller);
					}
				} catch (RuntimeException e) {
					DebugStats.inc("pack.vanilla.controllerUnreadable");
				}
			}
			return new Loaded<>(out, fetched.complete());
		}, PackWorkers.executor()).whenComplete((loaded, error) -> {
			// Controllers only ever accumulate. A newer batch overrides entries with the same id
			// and never removes older ones, so a partial refetch cannot shed ids.
			Map<String, RenderController> merged = new HashMap<>();
			Map<String, RenderController> previous = controllers;
			if (previous != null) {
				merged.putAll(previous);
			}
			if (loaded != null) {
				merged.putAll(loaded.value());
			}
			boolean complete = loaded != null && loaded.complete();
			if (!merged.isEmpty()) {
				DebugStats.note("pack.vanilla.controllers", Integer.toString(merged.size()));
				// Publish an unmodifiable snapshot through the volatile, so readers never see a
				// map being built.
				controllers = Map.copyOf(merged);
			}
			if (merged.isEmpty() || !complete) {
				DebugStats.inc("pack.vanilla.controllersFailed");
				warnOnce("controllers", "Could not fetch {}the vanilla Bedrock render controllers "
						+ "from bedrock-samples{}; layers naming them are skipped until they are "
						+ "fetched again", merged.isEmpty() ? "" : "all of ", error);
			}
			CONTROLLERS.end(complete);
			GENERATION.incrementAndGet();
		});
	}

	private record Loaded<T>(T value, boolean complete) {}

	/**
	 * The first failure of a kind logs as a warning; repeats stay at debug so a retry loop does
	 * not spam.
	 */
	private static void warnOnce(String kind, String message, String part,
			@Nullable Throwable error) {
		// The message carries two placeholders, filled by part and then detail.
		String detail = error == null ? "" : " (" + error + ")";
		// Set.add returns true only the first time, so each kind warns once per process.
		if (WARNED.add(kind)) {
			Talrorix.LOG.warn(message, part, detail);
		} else {
			Talrorix.LOG.debug(message, part, detail);
		}
	}

	/**
	 * Fetch a whole folder: resolve its listing, then every file in it. Complete = the listing
	 * named at least one file and every listed file was fetched.
	 */
	private static CompletableFuture<Fetched> fetchFolder(String listingUrl, String dir) {
		return listing(listingUrl, dir).thenCompose(names -> {
			List<CompletableFuture<byte @Nullable []>> files = new ArrayList<>();
			for (String name : names) {
				String key = (dir + name).toLowerCase(java.util.Locale.ROOT);
				// Drop a cached miss or failure for this file before requesting it, so a retry
				// batch downloads it again. Files that already succeeded keep their future and
				// cost nothing.
				FILES.computeIfPresent(key, (k, future) -> failed(future) ? null : future);
				files.add(file(key));
			}
			// Every future is done once allOf completes, so the join below does not block.
			return CompletableFuture.allOf(files.toArray(CompletableFuture[]::new)).thenApply(unused -> {
				List<byte @Nullable []> out = new ArrayList<>();
				// An empty listing, which is also what a failed listing fetch yields, never counts
				// as complete, so the batch stays retryable.
				boolean complete = !names.isEmpty();
				for (CompletableFuture<byte @Nullable []> file : files) {
					byte[] bytes = file.join();
					if (bytes == null) {
						complete = false;
					}
					out.add(bytes);
				}
				return new Fetched(out, complete);
			});
		});
	}

	private static boolean failed(CompletableFuture<byte @Nullable []> future) {
		// A permanent miss is cached as a completed-null future: evict it so a retry batch
		// actually re-downloads that file instead of replaying the cached miss.
		return future.isDone() && (future.isCompletedExceptionally() || future.join() == null);
	}

	/**
	 * The file names in the pinned folder, fetched from the GitHub Contents API and parsed
	 * locally (the pinned tag never changes, so the listing is cached like any file as the folder's
	 * {@code listing.json} and re-downloads only when missing).
	 */
	private static CompletableFuture<List<String>> listing(String url, String dir) {
		// The listing is cached beside the folder's files, keyed by folder. A cached copy is used
		// without any network call.
		Path cached = cacheDir().resolve(dir + "listing.json");
		return CompletableFuture.supplyAsync(() -> readCached(cached), PackWorkers.executor())
				.thenCompose(bytes -> {
					if (bytes != null) {
						return CompletableFuture.completedFuture(names(bytes, dir));
					}
					return fetch(url, cached).thenApply(fetched -> fetched == null
							? List.<String>of() : names(fetched, dir));
				});
	}

	/**
	 * Pull the allowed file names out of a GitHub Contents API listing: direct children only,
	 * json files, inside the shape gate.
	 */
	static List<String> names(byte[] listing) {
		// The single-argument form reads against the geometry folder.
		return names(listing, GEOMETRY_DIR);
	}

	static List<String> names(byte[] listing, String dir) {
		List<String> out = new ArrayList<>();
		JsonElement root = LenientJson.parse(listing);
		if (root == null || !root.isJsonArray()) {
			return out;
		}
		for (JsonElement element : root.getAsJsonArray()) {
			// Stop after MAX_GEOMETRY_FILES accepted names. Rejected entries do not count toward
			// the cap.
			if (out.size() >= MAX_GEOMETRY_FILES) {
				break;
			}
			String name = LenientJson.string(element, "name", "").toLowerCase(java.util.Locale.ROOT);
			// An entry without a type is treated as a file.
			String type = LenientJson.string(element, "type", "file");
			if (type.equals("file") && name.endsWith(".json") && !name.contains("/")
					&& allowed(dir + name) && !name.equals("listing.json")) {
				out.add(name);
			}
		}
		return out;
	}

	private static CompletableFuture<byte @Nullable []> load(String path) {
		Path cached = cacheDir().resolve(path);
		return CompletableFuture.supplyAsync(() -> readCached(cached), PackWorkers.executor())
				.thenCompose(bytes -> bytes != null
						? CompletableFuture.completedFuture(bytes)
						: fetch(RAW + path, cached));
	}

	private static CompletableFuture<byte @Nullable []> fetch(String url, Path cached) {
		if (offline) {
			return CompletableFuture.completedFuture(null);
		}
		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(20))
					.header("User-Agent", "Talrorix")
					.GET()
					.build();
		} catch (IllegalArgumentException e) {
			return CompletableFuture.completedFuture(null);
		}
		return client().sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
				.thenApplyAsync(response -> {
					try (InputStream in = response.body()) {
						// A non-200 response yields null and writes nothing to the cache.
						// try-with-resources still closes the body.
						if (response.statusCode() != 200) {
							DebugStats.inc("pack.vanilla.notFound");
							return null;
						}
						// Read one byte past the cap to detect oversize bodies. 8,388,609 bytes
						// means too large: the body is rejected and not cached.
						byte[] bytes = in.readNBytes(MAX_FILE_BYTES + 1);
						if (bytes.length > MAX_FILE_BYTES) {
							return null;
						}
						store(cached, bytes);
						DebugStats.inc("pack.vanilla.downloads");
						return bytes;
					} catch (IOException e) {
						return null;
					}
				}, PackWorkers.executor())
				.exceptionally(error -> {
					DebugStats.inc("pack.vanilla.downloadFailed");
					Talrorix.LOG.debug("Fetching {} failed: {}", url, error.toString());
					return null;
				});
	}

	private static byte @Nullable [] readCached(Path file) {
		try {
			// Cache reads use the same byte cap as downloads.
			if (!Files.isRegularFile(file) || Files.size(file) > MAX_FILE_BYTES) {
				return null;
			}
			return Files.readAllBytes(file);
		} catch (IOException e) {
			return null;
		}
	}

	private static void store(Path file, byte[] bytes) {
		try {
			Files.createDirectories(file.getParent());
			// Write to a sibling temp file, then move it atomically, so a concurrent reader sees
			// either no file or a whole one. If the atomic move is unsupported, the bytes are
			// still returned but not cached.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.write(tmp, bytes);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | UnsupportedOperationException e) {
			Talrorix.LOG.debug("Could not cache {}: {}", file, e.toString());
		}
	}

	private static HttpClient client() {
		HttpClient client = http;
		if (client == null) {
			// Double-checked locking on the volatile field builds at most one client.
			synchronized (VanillaAssets.class) {
				client = http;
				if (client == null) {
					client = HttpClient.newBuilder()
							.followRedirects(HttpClient.Redirect.NORMAL)
							.connectTimeout(Duration.ofSeconds(8))
							.build();
					http = client;
				}
			}
		}
		return client;
	}

	private static Path cacheDir() {
		Path override = cacheOverride;
		if (override != null) {
			return override;
		}
		return FabricLoader.getInstance().getGameDir()
				.resolve("talrorix").resolve("cache").resolve("bedrock-samples").resolve(TAG);
	}

	/**
	 * Seam: serve only from {@code dir} (files load from {@code dir/textures/...},
	 * {@code dir/models/...}, and {@code dir/render_controllers/...}), never hit the
	 * network, and reset every in-memory layer so state from another cache cannot leak.
	 */
	static void useCacheOnly(Path dir) {
		// Set the override and offline switch before clearing, so any load started after the clear
		// reads the new directory without touching the network.
		cacheOverride = dir;
		offline = true;
		FILES.clear();
		geometry = null;
		GEOMETRY.reset();
		controllers = null;
		CONTROLLERS.reset();
		// Bump the generation so consumers holding misses from the old cache recompute.
		GENERATION.incrementAndGet();
	}
}
