package dev.talrorix.translate.pack.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import dev.talrorix.debug.DebugStats;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Lenient JSON parsing for resource-pack files.
 *
 * <p>Skips a leading byte order mark, strips comments and trailing commas, parses in lenient mode,
 * and caps both document size and nesting depth. Garbage yields null instead of an exception.
 */
public final class LenientJson {

    /** The biggest JSON document this layer will parse. */
    public static final int MAX_BYTES = 16 * 1024 * 1024;

    /** The deepest nesting the parser accepts. */
    public static final int MAX_DEPTH = 96;

    private LenientJson() {
    }

    /**
     * Parse raw bytes, or null on garbage. Never throws: an undecodable entry is a skipped
     * resource.
     */
    public static JsonElement parse(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Bytes are checked before decoding. String callers are checked again in chars by the
        // overload below.
        if (bytes.length > MAX_BYTES) {
            DebugStats.inc("pack.limits.json");
            return null;
        }
        return parse(new String(bytes, StandardCharsets.UTF_8));
    }

    /** Parse text, or null on garbage. Never throws. */
    public static JsonElement parse(String text) {
        if (text == null) {
            return null;
        }
        if (text.length() > MAX_BYTES) {
            DebugStats.inc("pack.limits.json");
            return null;
        }
        // Cleaning happens before parsing because Gson's lenient mode reads a trailing array comma
        // as an extra null element.
        String cleaned = clean(text);
        // Text made only of comments or whitespace yields null rather than a parse error.
        if (cleaned.isBlank()) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(cleaned));
            reader.setStrictness(Strictness.LENIENT);
            // Guard the recursion against deeply nested input.
            reader.setNestingLimit(MAX_DEPTH);
            return JsonParser.parseReader(reader);
        } catch (RuntimeException | StackOverflowError e) {
            if (e.getMessage() != null
                    && e.getMessage().toLowerCase(Locale.ROOT).contains("nesting limit")) {
                DebugStats.inc("pack.limits.json");
            }
            return null;
        }
    }

    /** Parse raw bytes as an object, or null when it is not a JSON object. */
    public static JsonObject parseObject(byte[] bytes) {
        JsonElement element = parse(bytes);
        // A valid document whose top level is an array or a primitive also yields null.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Strip a BOM, comments and trailing commas. Only touches text outside string literals, so URLs
     * in descriptions and the {@code "//"} that opens a comment never collide.
     */
    static String clean(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        int n = text.length();
        // Only a BOM at the very first char is skipped.
        if (n > 0 && text.charAt(0) == '\uFEFF') {
            i = 1;
        }
        while (i < n) {
            char c = text.charAt(i);
            if (c == '"') {
                // A string literal --- copied verbatim, escapes included. An unterminated one
                // runs to the end of input.
                int end = i + 1;
                while (end < n) {
                    char d = text.charAt(end);
                    // A backslash skips the next char, so an escaped quote does not close the
                    // string.
                    if (d == '\\') {
                        end += 2;
                        continue;
                    }
                    if (d == '"') {
                        break;
                    }
                    end++;
                }
                // end can run to n + 1 when input ends in a backslash, so the copy is capped at n.
                // i then passes n and the loop ends.
                out.append(text, i, Math.min(n, end + 1));
                i = end + 1;
                continue;
            }
            if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                // The newline is kept, so line structure survives.
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                // An unterminated block comment swallows the rest of the input.
                i = end < 0 ? n : end + 2;
                continue;
            }
            if (c == ',') {
                // Look past whitespace and comments for the closer this comma dangles in front of.
                int j = i + 1;
                while (j < n) {
                    char d = text.charAt(j);
                    if (Character.isWhitespace(d) || d == '\uFEFF') {
                        j++;
                        continue;
                    }
                    if (d == '/' && j + 1 < n && text.charAt(j + 1) == '/') {
                        while (j < n && text.charAt(j) != '\n') {
                            j++;
                        }
                        continue;
                    }
                    if (d == '/' && j + 1 < n && text.charAt(j + 1) == '*') {
                        int end = text.indexOf("*/", j + 2);
                        j = end < 0 ? n : end + 2;
                        continue;
                    }
                    break;
                }
                // The comma is dropped only before } or ]. Skipped comments are still removed
                // later, so "[1, // x\n]" becomes "[1 \n]". A comma at the end of input is kept.
                if (j < n && (text.charAt(j) == '}' || text.charAt(j) == ']')) {
                    i++;
                    continue;
                }
                out.append(c);
                i++;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    // ------------------------------------------------------------------------
    // Tolerant accessors. Every getter returns a default instead of throwing, because one malformed
    // field must not cost the rest of the pack.
    // ------------------------------------------------------------------------

    public static JsonObject object(JsonElement parent, String key) {
        if (parent == null || !parent.isJsonObject()) {
            return null;
        }
        JsonElement value = get(parent.getAsJsonObject(), key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    public static JsonArray array(JsonElement parent, String key) {
        if (parent == null || !parent.isJsonObject()) {
            return null;
        }
        JsonElement value = get(parent.getAsJsonObject(), key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /** Member lookup: the exact key first, then the first case-insensitive match. */
    public static JsonElement get(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        // The exact key wins over case variants. Otherwise the first case-insensitive match in
        // member order is returned.
        JsonElement exact = object.get(key);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static String string(JsonElement parent, String key, String fallback) {
        if (parent == null || !parent.isJsonObject()) {
            return fallback;
        }
        return asString(get(parent.getAsJsonObject(), key), fallback);
    }

    public static String asString(JsonElement value, String fallback) {
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        // Numbers and booleans come back as their text, e.g. true gives "true".
        return value.getAsJsonPrimitive().getAsString();
    }

    public static float number(JsonElement parent, String key, float fallback) {
        if (parent == null || !parent.isJsonObject()) {
            return fallback;
        }
        return asFloat(get(parent.getAsJsonObject(), key), fallback);
    }

    /** Reads numbers written as strings or booleans too. */
    public static float asFloat(JsonElement value, float fallback) {
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return primitive.getAsFloat();
        }
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? 1.0f : 0.0f;
        }
        try {
            // Unparsable strings give the fallback.
            return Float.parseFloat(primitive.getAsString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static boolean bool(JsonElement parent, String key, boolean fallback) {
        if (parent == null || !parent.isJsonObject()) {
            return fallback;
        }
        JsonElement value = get(parent.getAsJsonObject(), key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Any nonzero number is true.
            return primitive.getAsDouble() != 0;
        }
        String s = primitive.getAsString().trim().toLowerCase(Locale.ROOT);
        // Any other string is false, not the fallback.
        return s.equals("true") || s.equals("1");
    }

    public static float[] vec3(JsonElement parent, String key, float[] fallback) {
        JsonArray array = array(parent, key);
        // Extra elements are ignored. A non-numeric component becomes 0 rather than the fallback.
        if (array == null || array.size() < 3) {
            return fallback;
        }
        return new float[]{asFloat(array.get(0), 0), asFloat(array.get(1), 0), asFloat(array.get(2), 0)};
    }

    public static float[] vec2(JsonElement parent, String key, float[] fallback) {
        JsonArray array = array(parent, key);
        if (array == null || array.size() < 2) {
            return fallback;
        }
        return new float[]{asFloat(array.get(0), 0), asFloat(array.get(1), 0)};
    }
}
