package dev.talrorix.ui.widget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The bookkeeping behind a picture grid that loads its pictures on demand. It starts the most
 * recently wanted picture first, so newly shown pictures are loaded ahead of ones no longer
 * wanted; and it keeps a bounded number of loaded pictures, releasing the least recently used.
 * {@code start} begins a load, whose result is reported through {@link #finished}, with
 * {@code null} for a failure, after which the picture is not retried until a cooldown passes.
 */
final class PictureQueue<T> {
  private final int maxInFlight;
  private final int maxLoaded;
  private final long wantedForNanos;
  private final long retryAfterNanos;
  private final Consumer<String> start;
  private final BiConsumer<String, T> release;

  /** Loaded pictures, access-ordered so the least recently used comes first for eviction. */
  private final LinkedHashMap<String, T> loaded = new LinkedHashMap<>(16, 0.75F, true);

  /** Wanted keys in insertion order, used so the most-recently requested is started first. */
  private final LinkedHashMap<String, Long> wanted = new LinkedHashMap<>();

  /**
   * A key is never both here and in wanted. pump moves it across, and get does not re-want it
   * while it is in flight.
   */
  private final Set<String> inFlight = new HashSet<>();
  private final Map<String, Long> failedAt = new HashMap<>();

  PictureQueue(int maxInFlight, int maxLoaded, long wantedForNanos, long retryAfterNanos,
               Consumer<String> start, BiConsumer<String, T> release) {
    this.maxInFlight = maxInFlight;
    this.maxLoaded = maxLoaded;
    this.wantedForNanos = wantedForNanos;
    this.retryAfterNanos = retryAfterNanos;
    this.start = start;
    this.release = release;
  }

  /**
   * Returns the loaded picture for {@code url}, or {@code null} if it is not ready to draw yet
   * (not loaded, failed recently, or still loading). Asking for an unknown key wants it, and
   * younger wants are started before older ones; a failure is retried after a cooldown.
   */
  @Nullable T get(String url, long now) {
    T picture = loaded.get(url);
    if (picture != null) return picture;
    Long failed = failedAt.get(url);
    if (failed != null) {
      // Within the cooldown a failed key is not wanted again.
      if (now - failed < retryAfterNanos) return null;
      failedAt.remove(url);
    }
    if (!inFlight.contains(url)) {
      // Re-insert so the most-recently wanted is started first.
      wanted.remove(url);
      // Re-wanting also refreshes the timestamp that pump expires wants by.
      wanted.put(url, now);
    }
    pump(now);
    return null;
  }

  /** Records the load of {@code url} as finished: a picture, or {@code null} for a failure. */
  void finished(String url, @Nullable T picture, long now) {
    inFlight.remove(url);
    if (picture == null) {
      failedAt.put(url, now);
    } else {
      // Replacing an existing key does not release the old value here.
      loaded.put(url, picture);
      // Drop the least recently used pictures once over the bound.
      Iterator<Map.Entry<String, T>> eldest = loaded.entrySet().iterator();
      // With maxLoaded of 0, the picture just added is released too.
      while (loaded.size() > maxLoaded && eldest.hasNext()) {
        Map.Entry<String, T> entry = eldest.next();
        eldest.remove();
        release.accept(entry.getKey(), entry.getValue());
      }
    }
    // A load slot has freed up, so waiting keys can start.
    pump(now);
  }

  /** Starts the most-recently wanted, non-expired keys up to the in-flight budget. */
  private void pump(long now) {
    // Wants not repeated within wantedForNanos are dropped. A picture asked for every frame stays
    // wanted.
    wanted.values().removeIf(at -> now - at > wantedForNanos);
    while (inFlight.size() < maxInFlight && !wanted.isEmpty()) {
      // Pop the most-recently wanted (the tail).
      String next = wanted.pollLastEntry().getKey();
      // The key is added before start so that a finished call made from inside start finds it in
      // flight.
      inFlight.add(next);
      start.accept(next);
    }
  }

  /** Keys currently being loaded. */
  int inFlight() {
    return inFlight.size();
  }

  /** Loaded pictures currently held. */
  int loaded() {
    return loaded.size();
  }
}
