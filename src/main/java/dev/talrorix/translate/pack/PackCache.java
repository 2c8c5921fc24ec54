package dev.talrorix.translate.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.pack.content.LenientJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The Bedrock pack archives fetched from servers, held on disk so a return visit needs no second transfer.
 */
public final class PackCache {

	/**
	 * The last factor is a long, so the product is computed in long: 2048 * 1024 = 2097152 fits an
	 * int, and times 1024L gives 2147483648 (2 GiB) without int overflow.
	 */
	public static final long DEFAULT_CAP = 2048 * 1024 * 1024L;

	/**
	 * Volatile so a cache rebuilt by one thread is seen by others.
	 */
	private static volatile PackCache instance;
	private static final int MAX_ORIGINS = 32;

	private final Path dir;
	private final long cap;

	public PackCache(Path dir, long cap) {
		this.dir = dir;
		this.cap = cap;
	}

	/** The process-wide cache, rebuilt whenever the configured cap changes. */
	public static PackCache get() {
		PackCache cache = instance;
		long cap = configuredCap();
		// Only the cap is compared; a changed cap swaps in a fresh instance over the same
		// directory.
		if (cache == null || cache.cap != cap) {
			cache = new PackCache(FabricLoader.getInstance().getGameDir().resolve("talrorix").resolve("bedrock-packs"), cap);
			instance = cache;
		}
		return cache;
	}

	static long configuredCap() {
		long megabytes = TalrorixConfig.get().packCacheMegabytes;
		// Megabytes to bytes, e.g. 512 << 20 = 536870912; zero or negative yields 0, which makes
		// every store a no-op.
		return megabytes <= 0 ? 0 : megabytes << 20;
	}

	public Path dir() {
		return dir;
	}

	public long cap() {
		return cap;
	}

	/** The file key of a pack: its UUID, a sanitized version and its size. */
	public static String fileKey(UUID id, String version, long size) {
		// Characters outside the set become underscores, then ".." pairs are collapsed, e.g.
		// "1.0/../x" becomes "1.0_.._x" and then "1.0___x"; a null version leaves an empty middle
		// part.
		String safeVersion = version == null ? "" : version.replaceAll("[^A-Za-z0-9._-]", "_").replace("..", "_");
		if (safeVersion.length() > 64) {
			safeVersion = safeVersion.substring(0, 64);
		}
		// Versions that agree in their first 64 sanitized characters share a key unless UUID or
		// size differ.
		return id.toString().toLowerCase(Locale.ROOT) + "_" + safeVersion + "_" + size;
	}

	/** The cached bytes for a fetch, or {@code null} on a miss (only a hit refreshes the LRU clock). */
	public synchronized byte[] load(UUID id, String version, long size) {
		String key = fileKey(id, version, size);
		Path zip = dir.resolve(key + ".zip");
		Path sidecar = dir.resolve(key + ".sha256");
		// A miss unless the zip is a regular file whose normalized path lies under the cache
		// directory.
		if (!Files.isRegularFile(zip) || !zip.normalize().startsWith(dir.normalize())) {
			return null;
		}
		try {
			byte[] data = Files.readAllBytes(zip);
			// A missing sidecar makes the comparison fail, so a zip without its hash is treated as
			// corrupt and deleted.
			String expected = Files.isRegularFile(sidecar) ? Files.readString(sidecar, StandardCharsets.US_ASCII).trim() : "";
			if (!expected.equalsIgnoreCase(sha256Hex(data))) {
				Talrorix.LOG.info("Cached Bedrock pack {} failed its checksum; it will be downloaded again", key);
				DebugStats.inc("pack.cache.corrupt");
				delete(key);
				return null;
			}
			// The modification time is the LRU clock that list sorts by and evict walks.
			Files.setLastModifiedTime(zip, FileTime.fromMillis(System.currentTimeMillis()));
			DebugStats.inc("pack.cache.hits");
			return data;
		} catch (IOException e) {
			Talrorix.LOG.debug("Could not read cached pack {}: {}", key, e.toString());
			return null;
		}
	}

	public boolean contains(UUID id, String version, long size) {
		return Files.isRegularFile(dir.resolve(fileKey(id, version, size) + ".zip"));
	}

	/**
	 * The origin a pack came from, as a normalized {@code host:port}; it is recorded per entry, not part of the file key.
	 */
	public static String origin(String host, int port) {
		return (host == null ? "" : host.trim().toLowerCase(Locale.ROOT)) + ":" + port;
	}

	/** Whether cached bytes exist that {@code origin} is recorded as serving. */
	public boolean contains(UUID id, String version, long size, String origin) {
		return contains(id, version, size) && servedBy(fileKey(id, version, size), origin);
	}

	/**
	 * The origin is checked before any bytes are read; cached bytes under another origin count as
	 * a miss.
	 */
	public synchronized byte[] load(UUID id, String version, long size, String origin) {
		if (!servedBy(fileKey(id, version, size), origin)) {
			if (contains(id, version, size)) {
				DebugStats.inc("pack.cache.otherOrigin");
			}
			return null;
		}
			return load(id, version, size);
	}

	/** Stores the bytes and records {@code origin} first, keeping at most {@link #MAX_ORIGINS} origins. */
	public synchronized void store(UUID id, String version, long size, byte[] data, String name, String origin) {
		// The five-argument store rewrites the note from scratch, so this path leaves no origins
		// recorded.
		if (origin == null) {
			store(id, version, size, data, name);
			return;
		}
		if (cap <= 0 || data.length > cap) {
				return;
		}
		String key = fileKey(id, version, size);
		Path sidecar = dir.resolve(key + ".sha256");
		Set<String> origins = new LinkedHashSet<>();
		String keptName = name;
		try {
			String stored = Files.isRegularFile(sidecar) ? Files.readString(sidecar, StandardCharsets.US_ASCII).trim() : "";
			// Earlier origins and name carry over only when the stored hash matches these exact
			// bytes and the zip exists; different bytes under the same key start a fresh list.
			if (stored.equalsIgnoreCase(sha256Hex(data)) && Files.isRegularFile(dir.resolve(key + ".zip"))) {
				JsonObject meta = metadata(key);
				origins.addAll(origins(meta));
				if (keptName == null) {
					keptName = LenientJson.string(meta, "name", null);
				}
			}
		} catch (IOException e) {
			Talrorix.LOG.debug("Could not read pack cache note {}: {}", key, e.toString());
		}
		// The new origin moves to the front and the list is capped including it: 32 prior origins
		// plus a new one keep the new one and the first 31.
		origins.remove(origin);
		List<String> ordered = new ArrayList<>();
		ordered.add(origin);
		for (String other : origins) {
			if (ordered.size() >= MAX_ORIGINS) {
				break;
			}
			ordered.add(other);
		}
		// store replaces the note without origins, so writeOrigins has to run after it.
		store(id, version, size, data, keptName);
		writeOrigins(key, ordered);
	}

	private boolean servedBy(String key, String origin) {
		// A null origin is never served.
		return origin != null && origins(metadata(key)).contains(origin);
	}

	private JsonObject metadata(String key) {
		Path meta = dir.resolve(key + ".json");
		try {
			return Files.isRegularFile(meta) ? LenientJson.parseObject(Files.readAllBytes(meta)) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static List<String> origins(JsonObject meta) {
		List<String> out = new ArrayList<>();
		if (meta != null && meta.get("origins") instanceof JsonArray array) {
			for (JsonElement element : array) {
				if (element.isJsonPrimitive()) {
					out.add(element.getAsString());
				}
			}
		}
			return out;
	}

	private void writeOrigins(String key, List<String> origins) {
		Path meta = dir.resolve(key + ".json");
		// Nothing is written if store skipped or failed, since the zip is then absent.
		if (!Files.isRegularFile(dir.resolve(key + ".zip"))) {
				return;
		}
		try {
			// Other fields of the note, such as the name, are kept.
			JsonObject json = metadata(key);
			if (json == null) {
				json = new JsonObject();
			}
			JsonArray array = new JsonArray();
			for (String origin : origins) {
				array.add(origin);
			}
			json.add("origins", array);
			Files.writeString(meta, json.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Talrorix.LOG.debug("Could not update pack cache note {}: {}", key, e.toString());
		}
	}

	/** The stored human name, if the note survived. */
	public String name(UUID id, String version, long size) {
		Path meta = dir.resolve(fileKey(id, version, size) + ".json");
		try {
			if (!Files.isRegularFile(meta)) {
				return null;
			}
			JsonObject json = LenientJson.parseObject(Files.readAllBytes(meta));
			return LenientJson.string(json, "name", null);
		} catch (IOException e) {
			return null;
		}
	}

	/** Stores the bytes with their checksum and metadata, then evicts down to the cap. */
	public synchronized void store(UUID id, String version, long size, byte[] data, String name) {
		// A cap of 0 disables caching, and an archive larger than the whole cap is never stored,
		// so the entry kept by evict always fits.
		if (cap <= 0 || data.length > cap) {
				return;
		}
		String key = fileKey(id, version, size);
		try {
			Files.createDirectories(dir);
			Path zip = dir.resolve(key + ".zip");
			Path tmp = dir.resolve(key + ".zip.tmp");
			// Bytes go to a temporary file first, so the .zip name only ever holds a complete
			// write.
			Files.write(tmp, data);
			move(tmp, zip);
			// the hash is written after the zip, so a crash strands an unverifiable zip (which load discards) rather than a sidecar naming bytes that halfway arrived
			Path sidecarTmp = dir.resolve(key + ".sha256.tmp");
			Files.writeString(sidecarTmp, sha256Hex(data), StandardCharsets.US_ASCII);
			move(sidecarTmp, dir.resolve(key + ".sha256"));
			JsonObject meta = new JsonObject();
			meta.addProperty("uuid", id.toString());
			meta.addProperty("version", version);
			// The note records the actual byte count, not the size that forms the key.
			meta.addProperty("size", data.length);
			if (name != null) {
				meta.addProperty("name", name);
			}
			Files.writeString(dir.resolve(key + ".json"), meta.toString(), StandardCharsets.UTF_8);
			DebugStats.inc("pack.cache.stored");
		} catch (IOException e) {
			Talrorix.LOG.warn("Could not cache Bedrock pack {}: {}", key, e.toString());
			// Any failure removes the whole entry, temporaries included, and skips eviction.
			delete(key);
			return;
		}
		// Eviction runs after the store so it can spare the entry just written.
		evict(key);
	}

	/** Records a human name for an existing cache entry. */
	public synchronized void rememberName(UUID id, String version, long size, String name) {
		String key = fileKey(id, version, size);
		Path meta = dir.resolve(key + ".json");
		if (name == null || !Files.isRegularFile(dir.resolve(key + ".zip"))) {
			return;
		}
		try {
			JsonObject json = Files.isRegularFile(meta) ? LenientJson.parseObject(Files.readAllBytes(meta)) : null;
			if (json == null) {
				json = new JsonObject();
			}
			// An unchanged name skips the write.
			if (name.equals(LenientJson.string(json, "name", null))) {
				return;
			}
			json.addProperty("name", name);
			Files.writeString(meta, json.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Talrorix.LOG.debug("Could not update pack cache note {}: {}", key, e.toString());
		}
	}

	/** Entries, most recently used first; a read failure ends the listing early instead of failing. */
	public synchronized List<Cached> list() {
		List<Cached> out = new ArrayList<>();
		if (!Files.isDirectory(dir)) {
			return out;
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.zip")) {
			for (Path zip : stream) {
				String file = zip.getFileName().toString();
				// Strips the four-character ".zip" suffix to recover the key.
				String key = file.substring(0, file.length() - 4);
				String name = null;
				Path meta = dir.resolve(key + ".json");
				if (Files.isRegularFile(meta)) {
					name = LenientJson.string(LenientJson.parseObject(Files.readAllBytes(meta)), "name", null);
				}
				out.add(new Cached(key, zip, Files.size(zip), Files.getLastModifiedTime(zip), name));
			}
		} catch (IOException e) {
			Talrorix.LOG.debug("Could not list the pack cache: {}", e.toString());
		}
		// Newest first, so eviction walks from the end of the list.
		out.sort(Comparator.comparing(Cached::lastUsed).reversed());
		return out;
	}

	public synchronized long totalBytes() {
		long total = 0;
		for (Cached cached : list()) {
			total += cached.bytes;
		}
			return total;
	}

	/** Evicts least-recently-used entries until the cache is within its cap; {@code keep} — the entry just stored — always survives. */
	public synchronized void evict(String keep) {
		List<Cached> all = list();
		long total = 0;
		for (Cached cached : all) {
			total += cached.bytes;
		}
		// Stops once the total is within the cap; cap 100 with entries 60 (new), 50, 30 totals
		// 140, drops 30 then 50, leaving 60.
		for (int i = all.size() - 1; i >= 0 && total > cap; i--) {
			Cached oldest = all.get(i);
			if (oldest.key.equals(keep)) {
				continue;
			}
			delete(oldest.key);
			total -= oldest.bytes;
			DebugStats.inc("pack.cache.evicted");
		}
	}

	public synchronized void clear() {
		for (Cached cached : list()) {
			delete(cached.key);
		}
	}

	private void delete(String key) {
		// Leftover temporaries from an interrupted store go too.
		for (String suffix : new String[]{".zip", ".sha256", ".json", ".zip.tmp", ".sha256.tmp"}) {
			try {
				Files.deleteIfExists(dir.resolve(key + suffix));
			} catch (IOException e) {
				Talrorix.LOG.debug("Could not delete {}{}: {}", key, suffix, e.toString());
			}
		}
	}

	private static void move(Path from, Path to) throws IOException {
		try {
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException atomicFailed) {
			// fall back to a plain move where atomic moves are unsupported
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Lowercase hex of the SHA-256 digest. */
	public static String sha256Hex(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/** One cache entry, with its metadata name read. */
	public record Cached(String key, Path zip, long bytes, FileTime lastUsed, String name) {
	}
}
