package dev.talrorix.translate.form.screen;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * The bookkeeping behind {@link FormImages}, without anything that needs a GPU: in-flight marks,
 * per-key de-duplication, a bound on entries, and complete release of whatever is evicted.
 */
final class FormImageCache<T> {
	/**
	 * Sentinels are compared by identity, so they never clash with a stored value.
	 */
	private static final Object LOADING = new Object();
	private static final Object FAILED = new Object();

	/**
	 * Access order: get() moves a key to the end, so iteration meets the least recently used
	 * entries first.
	 */
	private final Map<String, Object> entries = new LinkedHashMap<>(64, 0.75F, true);
	private final int maxEntries;
	private final int maxPending;
	private final Consumer<T> release;
	private int pending;

	FormImageCache(int maxEntries, int maxPending, Consumer<T> release) {
		// Loading entries never outnumber pending, which stays below maxEntries. Eviction in begin
		// therefore always finds a finished entry to drop.
		if (maxPending >= maxEntries) throw new IllegalArgumentException("pending loads must leave room for finished ones");

		this.maxEntries = maxEntries;
		this.maxPending = maxPending;
		this.release = release;
	}

	@Nullable
	T get(String key) {
		Object value = entries.get(key);
		return value == null || value == LOADING || value == FAILED ? null : (T) value;
	}

	boolean loading(String key) {
		return entries.get(key) == LOADING;
	}

	boolean known(String key) {
		return entries.containsKey(key);
	}

	/** Marks the key as loading, evicting finished entries if needed; false when it is known or too many loads are pending. */
	boolean begin(String key) {
		if (entries.containsKey(key)) return false;
		if (pending >= maxPending) return false;

		Iterator<Map.Entry<String, Object>> it = entries.entrySet().iterator();
		while (entries.size() >= maxEntries && it.hasNext()) {
			var eldest = it.next();
			// In-flight entries are never evicted, so their finish still finds the mark.
			if (eldest.getValue() == LOADING) continue;

			it.remove();
			free(eldest.getValue());
		}

		entries.put(key, LOADING);
		pending++;
		return true;
	}

	/** Completes an in-flight load with its value, or marks it failed when the value is null. */
	boolean finish(String key, @Nullable T value) {
		// A key that was cleared or never begun is refused. The value is then neither stored nor
		// released here.
		if (entries.get(key) != LOADING) return false;

		pending--;
		entries.put(key, value == null ? FAILED : value);
		return true;
	}

	void forget(Predicate<String> keys) {
		Iterator<Map.Entry<String, Object>> it = entries.entrySet().iterator();
		while (it.hasNext()) {
			var entry = it.next();
			// Loading marks stay, so pending keeps matching them.
			if (entry.getValue() == LOADING || !keys.test(entry.getKey())) continue;

			it.remove();
			free(entry.getValue());
		}
	}

	void clear() {
		for (Object value : entries.values()) free(value);
		entries.clear();
		// Loading marks are dropped too, so late finish calls return false without decrementing
		// pending.
		pending = 0;
	}

	int size() {
		return entries.size();
	}

	int pending() {
		return pending;
	}

	private void free(Object value) {
		// Sentinels hold nothing to release.
		if (value == LOADING || value == FAILED) return;
		release.accept((T) value);
	}
}
