package dev.talrorix.translate.pack;

import dev.talrorix.session.TalrorixSession;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
	Read-only views of the session packs' parsed texts: translations, UI markers and prefixes, and the hiding rules
	per text channel. Every lookup answers null or empty when the session has no pack content.
*/
public final class PackLang {
	/**
	 * Static lookups only; no instances.
	 */
	private PackLang() {
	}

	/**
		The packs' translated text for {@code key}, or null when the packs translate nothing for it.
	*/
	public static String get(TalrorixSession session, String key) {
		// A null session or key answers null rather than throwing, so callers can pass unchecked
		// values.
		if (session == null || key == null) {
			return null;
		}
		PackContent content = PackState.of(session).content();
		return content == null ? null : content.lang.get(key);
	}

	/**
		Whether the packs translate {@code key}, that is whether {@link #get} returns a value for it.
	*/
	public static boolean has(TalrorixSession session, String key) {
		return get(session, key) != null;
	}

	/** The packs' whole translated text map (may be empty). */
	public static Map<String, String> all(TalrorixSession session) {
		PackContent content = session == null ? null : PackState.of(session).content();
		// The returned map is a read-only view of the pack content's map, not a copy, so callers
		// cannot change the translations through it.
		return content == null ? Map.of() : Collections.unmodifiableMap(content.lang);
	}

	/**
		The marker strings under a channel key; empty when the packs declare none or carry no texts.
	*/
	public static Set<String> uiMarkers(TalrorixSession session, String channel) {
		PackContent content = session == null ? null : PackState.of(session).content();
		if (content == null) {
			return Set.of();
		}
		Set<String> markers = content.uiMarkers.get(channel);
		return markers == null ? Set.of() : Collections.unmodifiableSet(markers);
	}

	/**
		The text prefixes for a channel key; empty when the packs declare none or carry no texts.
	*/
	public static Set<String> uiPrefixes(TalrorixSession session, String channel) {
		PackContent content = session == null ? null : PackState.of(session).content();
		if (content == null || channel == null) {
			return Set.of();
		}
		Set<String> prefixes = content.uiPrefixes.get(channel);
		return prefixes == null ? Set.of() : Collections.unmodifiableSet(prefixes);
	}

	/**
		Whether the packs hide the HUD text of the channel.
	*/
	public static boolean hidesHudText(TalrorixSession session, String channel) {
		PackContent content = session == null ? null : PackState.of(session).content();
		return content != null && channel != null && content.hiddenHudText.contains(channel);
	}

	/**
		The hiding prefixes for a channel; empty when the packs declare none or carry no texts.
	*/
	public static Set<String> hiddenPrefixes(TalrorixSession session, String channel) {
		PackContent content = session == null ? null : PackState.of(session).content();
		if (content == null || channel == null) {
			return Set.of();
		}
		Set<PackContent.HiddenPrefix> prefixes = content.hiddenPrefixes.get(channel);
		if (prefixes == null) {
			return Set.of();
		}
		// A LinkedHashSet keeps the prefixes in declared order and merges entries whose prefix
		// strings are equal.
		Set<String> out = new LinkedHashSet<>();
		for (PackContent.HiddenPrefix prefix : prefixes) {
			out.add(prefix.prefix());
		}
		return Collections.unmodifiableSet(out);
	}

	/** Whether one of the channel's hiding prefixes hides this particular {@code text}. */
	public static boolean hidesText(TalrorixSession session, String channel, String text) {
		PackContent content = session == null ? null : PackState.of(session).content();
		if (content == null || channel == null || text == null) {
			return false;
		}
		// A channel with no hiding rules hides nothing, and the first prefix that hides the text
		// settles the answer.
		for (PackContent.HiddenPrefix prefix : content.hiddenPrefixes.getOrDefault(channel, Set.of())) {
			if (prefix.hides(text)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the packs hide the sidebar's score numbers. */
	public static boolean hidesSidebarScores(TalrorixSession session) {
		PackContent content = session == null ? null : PackState.of(session).content();
		return content != null && content.hidesSidebarScores;
	}

	/** Whether the built session pack's fonts cover {@code codepoint}. */
	public static boolean hasGlyph(TalrorixSession session, int codepoint) {
		// This reads the built pack's glyph set, not the parsed texts, so it follows what the
		// built pack draws.
		return session != null && PackState.of(session).built().glyphCodepoints().contains(codepoint);
	}
}
