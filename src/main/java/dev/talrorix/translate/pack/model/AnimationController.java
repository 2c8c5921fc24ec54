/*
 * Reads the "animation_controllers" block of a Bedrock JSON into controllers, each holding its
 * states keyed by lower-cased name in JSON order. For every state, parse collects conditional
 * animation references, ordered transitions as target name with a condition string, on_entry and
 * on_exit strings, and a blend time from blend. Controllers with no object-valued states are
 * dropped. The initial state falls back to the first parsed state when the named one is missing.
 */
package dev.talrorix.translate.pack.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.talrorix.translate.pack.content.LenientJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Bedrock animation controller: named states with Molang transition conditions and
 * on-entry/on-exit events.
 */
public record AnimationController(
        String id,
        String initialState,
        Map<String, State> states) {

    /** A state: its conditional animations, its ordered Molang transitions, its entry/exit events
     *  and its blend-transition time. */
    public record State(
            String name,
            List<ClientEntity.Conditional> animations,
            List<Map.Entry<String, String>> transitions,
            List<String> onEntry,
            List<String> onExit,
            /** Bedrock {@code blend_transition} in seconds (0 when absent). */
            double blendTransition) {
    }

    /**
     * A missing "animation_controllers" object gives an empty list; non-object entries and
     * controllers without a "states" object are skipped.
     */
    public static List<AnimationController> parse(JsonObject root) {
        List<AnimationController> out = new ArrayList<>();
        JsonObject controllers = LenientJson.object(root, "animation_controllers");
        if (controllers == null) {
            return out;
        }
        for (Map.Entry<String, JsonElement> entry : controllers.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject c = entry.getValue().getAsJsonObject();
            JsonObject statesJson = LenientJson.object(c, "states");
            if (statesJson == null) {
                continue;
            }

            Map<String, State> states = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> stateEntry : statesJson.entrySet()) {
                if (!stateEntry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject s = stateEntry.getValue().getAsJsonObject();

                List<ClientEntity.Conditional> animations = new ArrayList<>();
                JsonArray animationsJson = LenientJson.array(s, "animations");
                if (animationsJson != null) {
                    for (JsonElement a : animationsJson) {
                        // A bare string becomes an animation with an empty condition. In an
                        // object, each key is an animation name and its value is the condition, so
                        // {"walk": "q.is_moving"} gives walk gated by q.is_moving; "1" is the
                        // fallback passed to asString.
                        if (a.isJsonPrimitive()) {
                            animations.add(new ClientEntity.Conditional(
                                    a.getAsString().toLowerCase(Locale.ROOT), ""));
                        } else if (a.isJsonObject()) {
                            for (Map.Entry<String, JsonElement> e : a.getAsJsonObject().entrySet()) {
                                animations.add(new ClientEntity.Conditional(
                                        e.getKey().toLowerCase(Locale.ROOT),
                                        LenientJson.asString(e.getValue(), "1")));
                            }
                        }
                    }
                }

                // Transitions keep their listing order, with several keys in one object appended
                // in that object's order. Each key is a lower-cased target state name and its
                // value is the condition, with "0" as the fallback passed to asString.
                List<Map.Entry<String, String>> transitions = new ArrayList<>();
                JsonArray transitionsJson = LenientJson.array(s, "transitions");
                if (transitionsJson != null) {
                    for (JsonElement t : transitionsJson) {
                        if (!t.isJsonObject()) {
                            continue;
                        }
                        for (Map.Entry<String, JsonElement> e : t.getAsJsonObject().entrySet()) {
                            transitions.add(Map.entry(
                                    e.getKey().toLowerCase(Locale.ROOT),
                                    LenientJson.asString(e.getValue(), "0")));
                        }
                    }
                }

                // State names differing only by case collide, and the later definition replaces
                // the earlier one.
                String name = stateEntry.getKey().toLowerCase(Locale.ROOT);
                states.put(name, new State(
                        name,
                        List.copyOf(animations),
                        List.copyOf(transitions),
                        strings(s, "on_entry"),
                        strings(s, "on_exit"),
                        blend(LenientJson.get(s, "blend_transition"))));
            }
            // A controller whose states block contains no objects is dropped.
            if (states.isEmpty()) {
                continue;
            }
            // initial_state defaults to "default". If the named state was not parsed, the first
            // state in JSON order is used, so "idle" with states walk and run picks walk.
            String initial = LenientJson.string(c, "initial_state", "default").toLowerCase(Locale.ROOT);
            if (!states.containsKey(initial)) {
                initial = states.keySet().iterator().next();
            }
            out.add(new AnimationController(entry.getKey().toLowerCase(Locale.ROOT), initial, states));
        }
        return out;
    }

    /** Bedrock {@code blend_transition}: a number, or an object keyed by time (the largest numeric
     *  key is used) − 0 when absent. */
    private static double blend(JsonElement value) {
        // A number is read directly with 0 as the fallback. In the object form the keys are times
        // and the largest numeric key wins, so keys 0.0 and 0.25 give 0.25. Non-numeric keys are
        // ignored, and since the maximum starts at 0 the result is never negative. Any other shape
        // gives 0.
        if (value == null) {
            return 0D;
        }
        if (value.isJsonPrimitive()) {
            return LenientJson.asFloat(value, 0F);
        }
        if (value.isJsonObject()) {
            double last = 0D;
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                try {
                    last = Math.max(last, Double.parseDouble(e.getKey()));
                } catch (NumberFormatException ignored) {
                }
            }
            return last;
        }
        return 0D;
    }

    /**
     * Elements that asString cannot turn into text are dropped. A present array is returned as a
     * copy, while an absent one returns the new empty list.
     */
    private static List<String> strings(JsonObject parent, String key) {
        List<String> out = new ArrayList<>();
        JsonArray array = LenientJson.array(parent, key);
        if (array == null) {
            return out;
        }
        for (JsonElement e : array) {
            String s = LenientJson.asString(e, null);
            if (s != null) {
                out.add(s);
            }
        }
        return List.copyOf(out);
    }
}
