package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lenient reads from foreign JSON: a missing or malformed value reads as absent or
 * as the fallback rather than throwing.
 */
final class Json {

	// Whole-number literals only: a value such as "90.5" falls back rather than being
	// truncated to 90.
	private static final Pattern INTEGER = Pattern.compile("-?\\d{1,10}(\\.0+)?");

	private Json() {}

	static JsonElement member(final JsonObject object, final String name) {
		if (object == null) {
			return null;
		}
		final JsonElement exact = object.get(name);
		if (exact != null) {
			// An exact name takes precedence, and a JSON null reads as absent.
			return exact.isJsonNull() ? null : exact;
		}
		// Fall back to a case-insensitive match of the member name.
		for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue().isJsonNull() ? null : entry.getValue();
			}
		}
		return null;
	}

	static JsonObject object(final JsonObject object, final String name) {
		final JsonElement value = member(object, name);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	static JsonArray array(final JsonObject object, final String name) {
		final JsonElement value = member(object, name);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
	}

	/** A string or number value as text; booleans and non-primitives read as absent. */
	static String string(final JsonObject object, final String name) {
		final JsonElement value = member(object, name);
		if (value != null && value.isJsonPrimitive()) {
			final JsonPrimitive primitive = value.getAsJsonPrimitive();
			// Numbers come back as their text, for example "42".
			return primitive.isBoolean() ? null : primitive.getAsString();
		}
		return null;
	}

	static String string(final JsonObject object, final String name, final String fallback) {
		final String value = string(object, name);
		return value == null ? fallback : value;
	}

	static int integer(final JsonObject object, final String name, final int fallback) {
		final String value = string(object, name);
		if (value == null) {
			return fallback;
		}
		final String text = value.strip();
		// At most 10 digits fit a long, so the parse cannot overflow. "3.0" reads as 3, while
		// "3.5", "1e3" and "+3" fall back.
		if (!INTEGER.matcher(text).matches()) {
			return fallback;
		}
		// Parsed as a long and range-checked, so a value outside int falls back instead of
		// wrapping. Any decimal tail is all zeros (e.g. "3.0"), so only the integer part is kept.
		final int dot = text.indexOf('.');
		final long number = Long.parseLong(dot < 0 ? text : text.substring(0, dot));
		// For example, "9999999999" matches the pattern but lies outside int, so it falls back.
		return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (int) number : fallback;
	}

	/**
	 * A flag sent as a JSON boolean or as the text "true"/"false"/"1"/"0".
	 */
	static boolean bool(final JsonObject object, final String name, final boolean fallback) {
		final JsonElement value = member(object, name);
		if (value != null && value.isJsonPrimitive()) {
			final JsonPrimitive primitive = value.getAsJsonPrimitive();
			if (primitive.isBoolean()) {
				return primitive.getAsBoolean();
			}
			final String text = primitive.getAsString().strip();
			// Other text, such as "yes", falls back.
			if (text.equalsIgnoreCase("true") || text.equals("1")) {
				return true;
			}
			if (text.equalsIgnoreCase("false") || text.equals("0")) {
				return false;
			}
		}
		return fallback;
	}

	/**
	 * An unsigned 64-bit identifier, normalized to one canonical decimal string so
	 * that leading zeros do not make equal ids compare unequal. Zero and values beyond
	 * 64 bits read as absent.
	 */
	static String unsignedId(final JsonObject object, final String name) {
		final String value = string(object, name);
		if (value == null) {
			return null;
		}
		final String digits = value.strip();
		// Signs, spaces inside the value and more than 20 digits read as absent.
		if (!digits.matches("\\d{1,20}")) {
			return null;
		}
		final BigInteger number = new BigInteger(digits);
		// For example, "00042" becomes "42". 18446744073709551616 needs 65 bits and reads as
		// absent.
		return number.signum() == 0 || number.bitLength() > Long.SIZE ? null : number.toString();
	}

	static Instant time(final JsonObject object, final String name) {
		final String value = string(object, name);
		if (value == null || value.isBlank()) {
			return null;
		}
		final String text = value.strip();
		try {
			// Accepts times with an offset, such as "Z" or "+02:00".
			return OffsetDateTime.parse(text).toInstant();
		} catch (final DateTimeParseException ignored) {
			// A time without an offset is read as UTC.
		}
		try {
			return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
		} catch (final DateTimeParseException ignored) {
			return null;
		}
	}
}
