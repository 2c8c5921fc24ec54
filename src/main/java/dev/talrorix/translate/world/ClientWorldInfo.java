/*
 * Keeps the game-rule map from the latest WorldInfoPayload and answers lookups against it; after
 * reset every rule reads as its fallback.
 */
package dev.talrorix.translate.world;

import dev.talrorix.bridge.ClientPayloads;

import java.util.Locale;
import java.util.Map;

/** Mod-client mirror of the session's synchronized game rules. */
public final class ClientWorldInfo {
	/**
	 * The map is replaced whole and never mutated, so any thread reads either the old or the new
	 * immutable map.
	 */
	private static volatile Map<String, Object> gameRules = Map.of();

	private ClientWorldInfo() {}

	static void register() {
		ClientPayloads.register(WorldInfoPayload.class, payload -> gameRules = Map.copyOf(payload.gameRules()));
	}

	static void reset() {
		gameRules = Map.of();
	}

	public static Object gameRule(final String name) {
		// Only the lookup name is lowercased; stored keys are used exactly as received.
		return gameRules.get(name.toLowerCase(Locale.ROOT));
	}

	public static boolean booleanRule(final String name, final boolean fallback) {
		// A missing rule or a non-Boolean value gives the fallback, so locatorBar reads true until
		// a Boolean arrives.
		return gameRule(name) instanceof Boolean value ? value : fallback;
	}

	public static boolean showCoordinates() {
		return booleanRule("showcoordinates", false);
	}

	public static boolean showDaysPlayed() {
		return booleanRule("showdaysplayed", false);
	}

	public static boolean locatorBar() {
		return booleanRule("locatorbar", true);
	}
}
