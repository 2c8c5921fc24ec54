package dev.talrorix.translate.form;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * A form image reference as Bedrock sends it: {@code type} is {@code "path"} (a texture path)
 * or {@code "url"}.
 */
public record FormImage(FormImage.Type type, String data) {

	public enum Type {
		PATH,
		URL
	}

	/**
	 * Builds an image from wire {@code type} / {@code data} strings that may be missing.
	 * A {@code "url"} type must carry an http(s) URL, otherwise null is returned; with any other
	 * type, http(s) data is a URL and anything else a {@code path}. Returns null when there is no
	 * usable data.
	 */
	public static @Nullable FormImage of(@Nullable String type, @Nullable String data) {
		// Null, empty or whitespace-only data yields no image.
		if (data == null || data.isBlank()) {
			return null;
		}
		String trimmed = data.strip();
		// Lower-cased only for the scheme check. The stored data keeps its original case.
		String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
		boolean looksUrl = lower.startsWith("http://") || lower.startsWith("https://");
		// An explicit url type with non-http(s) data gives null rather than falling back to a
		// path.
		if (type != null && type.equalsIgnoreCase("url")) {
			return looksUrl ? new FormImage(Type.URL, trimmed) : null;
		}
		return looksUrl ? new FormImage(Type.URL, trimmed) : new FormImage(Type.PATH, trimmed);
	}

	/** A stable id, unique per image source. */
	public String key() {
		// Prefixing the type keeps a path and a url with the same data distinct, e.g. "path:a" vs
		// "url:a".
		return this.type.name().toLowerCase(java.util.Locale.ROOT) + ":" + this.data;
	}
}
