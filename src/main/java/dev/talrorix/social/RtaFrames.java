package dev.talrorix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Pure JSON-array framing for Xbox Live's real-time activity (RTA) WebSocket.
 *
 * <p>A frame this parser does not understand becomes {@link Frame.Unknown} instead of
 * failing. No sockets here - the {@link RtaConnection} owns those.</p>
 */
public final class RtaFrames {
    private RtaFrames() { }

    public static final int SUBSCRIBE = 1;
    public static final int UNSUBSCRIBE = 2;
    /** Service-originated frames carry only subscription ids, never request sequences. */
    public static final int EVENT = 3;
    public static final int RESYNC = 4;

    /** Subscribe status codes after which a retry can succeed. */
    public static final int THROTTLED = 1001;
    public static final int SERVICE_UNAVAILABLE = 1002;

    public sealed interface Frame {
        /** Server answer to a subscribe: the id assigned to the sequence, plus the data snapshot. */
        record Subscribed(int sequence, int subscriptionId, JsonElement data) implements Frame { }
        /** The subscribe was refused with a non-zero status code. */
        record SubscribeFailed(int sequence, int status, String message) implements Frame { }
        /** Server confirmation of our unsubscribe. */
        record Unsubscribed(int sequence, int status) implements Frame { }
        /** A push event; {@code data} is the opaque payload for the subscribed resource. */
        record Event(int subscriptionId, JsonElement data) implements Frame { }
        /** Connection-wide resync request. */
        record Resync() implements Frame { }
        /** A frame this client does not understand - tolerated, never fatal. */
        record Unknown() implements Frame { }
    }

    /** {@code [1, <seq>, "<resource>"]}. */
    public static String subscribe(int sequence, String resource) {
        // Gson writes the array without spaces, for example [1,7,"resource"].
        JsonArray frame = new JsonArray();
        frame.add(SUBSCRIBE);
        frame.add(sequence);
        frame.add(resource);
        return frame.toString();
    }

    /** {@code [2, <seq>, <subscription id>]}. */
    public static String unsubscribe(int sequence, int subscriptionId) {
        JsonArray frame = new JsonArray();
        frame.add(UNSUBSCRIBE);
        frame.add(sequence);
        frame.add(subscriptionId);
        return frame.toString();
    }

    /**
     * Never throws on malformed input. Parse errors, non-arrays and empty arrays all become
     * Unknown.
     */
    public static Frame parse(String text) {
        JsonArray frame;
        try {
            JsonElement root = JsonParser.parseString(text);
            if (!root.isJsonArray() || root.getAsJsonArray().isEmpty()) {
                return new Frame.Unknown();
            }
            frame = root.getAsJsonArray();
        } catch (RuntimeException e) {
            return new Frame.Unknown();
        }
        // A first element that is not a number reads as -1 and falls through to Unknown.
        return switch (number(frame, 0)) {
            case SUBSCRIBE -> {
                int sequence = number(frame, 1);
                int status = number(frame, 2);
                // Success needs status 0 and a fourth element holding the subscription id. Status
                // 0 with fewer elements becomes a failure with status -1, so SubscribeFailed never
                // carries 0 and the failure is not retryable.
                yield status == 0 && frame.size() >= 4
                        ? new Frame.Subscribed(sequence, number(frame, 3), frame.size() > 4 ? frame.get(4) : null)
                        : new Frame.SubscribeFailed(sequence, status == 0 ? -1 : status,
                                frame.size() > 3 && frame.get(3).isJsonPrimitive() ? frame.get(3).getAsString() : "");
            }
            // Missing fields read as -1.
            case UNSUBSCRIBE -> new Frame.Unsubscribed(number(frame, 1), number(frame, 2));
            // An event without even a subscription id becomes Unknown. A missing payload becomes
            // null.
            case EVENT -> frame.size() >= 2
                    ? new Frame.Event(number(frame, 1), frame.size() > 2 ? frame.get(2) : null)
                    : new Frame.Unknown();
            // Any elements after the type are ignored.
            case RESYNC -> new Frame.Resync();
            default -> new Frame.Unknown();
        };
    }

    /** Accepts both numbers and quoted numbers; anything else reads as -1. */
    private static int number(JsonArray frame, int index) {
        // A missing index, a nested array or object, or a JSON null all read as -1.
        if (index >= frame.size() || !frame.get(index).isJsonPrimitive()) {
            return -1;
        }
        JsonPrimitive value = frame.get(index).getAsJsonPrimitive();
        try {
            // 7, "7" and " 7 " all give 7; "abc" gives -1.
            return value.isNumber() ? value.getAsInt() : Integer.parseInt(value.getAsString().strip());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Extracts the connection id from a subscription {@code data} snapshot, or null when
     * it is missing, blank or longer than 128 characters.
     */
    public static String connectionId(JsonElement data) {
        if (data == null || !data.isJsonObject()) {
            return null;
        }
        String id = Json.string(data.getAsJsonObject(), "ConnectionId");
        // The 128-character limit is checked before stripping, so surrounding whitespace counts
        // toward it.
        return id == null || id.isBlank() || id.length() > 128 ? null : id.strip();
    }
}
