package dev.talrorix.translate.sound;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Flattens a JSON array of molang variables into a flat name → float map. Nested member arrays
 * flatten by prefix; only numeric values are kept.
 */
final class MolangVariables {
    private final Map<String, Float> values;

    private MolangVariables(Map<String, Float> values) {
        this.values = values;
    }

    /** Parses the variables JSON; empty when absent, blank or malformed. */
    static MolangVariables parse(String json) {
        Map<String, Float> values = new HashMap<>();
        if (json != null && !json.isBlank()) {
            // The catch clears entries already flattened, so a failure part-way (for example a
            // non-string name) yields no variables at all, never a partial set.
            try {
                JsonElement root = JsonParser.parseString(json);
                // A root that is not an array yields no variables.
                if (root.isJsonArray()) flatten("", root.getAsJsonArray(), values);
            } catch (RuntimeException ignored) {
                // Malformed JSON yields no variables.
                values.clear();
            }
        }
        return new MolangVariables(values);
    }

    private static void flatten(String prefix, JsonArray variables, Map<String, Float> out) {
        for (JsonElement e : variables) {
            if (!e.isJsonObject()) continue;
            JsonObject variable = e.getAsJsonObject();
            if (!variable.has("name") || !variable.has("value")
                    || !variable.get("value").isJsonObject()) continue;
            // Nested names are joined with no separator, so a child named ".r" under
            // "variable.color" becomes "variable.color.r".
            String name = prefix + variable.get("name").getAsString();
            JsonObject value = variable.getAsJsonObject("value");
            // A missing type reads as "" and only "member_array" recurses. Any other type keeps
            // the value only when it is a number.
            String type = value.has("type") ? value.get("type").getAsString() : "";
            JsonElement inner = value.get("value");
            if (inner == null) continue;
            if (type.equals("member_array") && inner.isJsonArray()) {
                flatten(name, inner.getAsJsonArray(), out);
            } else if (inner.isJsonPrimitive() && inner.getAsJsonPrimitive().isNumber()) {
                // A name that repeats keeps the last value.
                out.put(name, inner.getAsFloat());
            }
        }
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    float get(String key, float fallback) {
        Float value = values.get(key);
        return value == null ? fallback : value;
    }

    boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * ARGB from the {@code variable.color.{r,g,b,a}} floats 0-1, missing channels counting as 1;
     * {@code fallback} when there is no {@code variable.color.r}.
     */
    int color(int fallback) {
        if (!has("variable.color.r")) return fallback;
        int a = channel(get("variable.color.a", 1f));
        int r = channel(get("variable.color.r", 1f));
        int g = channel(get("variable.color.g", 1f));
        int b = channel(get("variable.color.b", 1f));
        // Example: r 1, g 0.5, b 0 and no a gives 0xFFFF8000, since g rounds 127.5 to 128. An
        // alpha of 255 makes the int negative.
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int channel(float value) {
        // Values outside 0 to 1 saturate at 0 or 255.
        return Math.clamp(Math.round(value * 255f), 0, 255);
    }
}
