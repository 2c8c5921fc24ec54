package dev.talrorix.translate.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Item models registered per Bedrock identifier.
 */
public final class ItemModelHook {
    /**
     * A concurrent map, so registration and lookup may happen on different threads. A null
     * identifier or model throws NullPointerException.
     */
    private static final Map<String, Identifier> MODELS = new ConcurrentHashMap<>();

    private ItemModelHook() {}

    /** Registers the model a Bedrock identifier renders with; a later registration replaces an earlier one. */
    public static void register(final String bedrockIdentifier, final Identifier model) {
        MODELS.put(bedrockIdentifier, model);
    }

    public static void unregister(final String bedrockIdentifier) {
        MODELS.remove(bedrockIdentifier);
    }

    /** Drops every registered model. */
    public static void clear() {
        MODELS.clear();
    }

    /** The model a Bedrock identifier renders with, or null if none is registered. */
    public static Identifier model(final String bedrockIdentifier) {
        return MODELS.get(bedrockIdentifier);
    }
}
