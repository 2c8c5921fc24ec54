/*
 * Picks which render controllers of a vanilla client entity, one whose identifier starts with
 * "minecraft:", count as overlays. overlayControllers computes the set once per PackContent and
 * identifier and caches it; drawsOverlays looks the entity up by identifier and asks whether that
 * set is non-empty. The cache holds content weakly, so entries go once the content is no longer
 * referenced, and all access is under one lock.
 */
package dev.talrorix.translate.pack;

import dev.talrorix.translate.pack.model.ClientEntity;
import dev.talrorix.translate.pack.model.RenderController;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Which render controllers of a vanilla entity are drawn as overlays: those other than the body
 * controllers, the entity's own controller and its versioned variants, and controllers using the
 * default geometry.
 */
public final class PackOverrides {
    /**
     * Shared body and player controllers, never drawn as overlays.
     */
    private static final Set<String> BODY = Set.of(
        "controller.render.default",
        "controller.render.player.first_person",
        "controller.render.player.third_person",
        "controller.render.player.map",
        "controller.render.player.first_person_map",
        "controller.render.player.first_person_spectator",
        "controller.render.player.third_person_spectator",
        "controller.render.player.cape"
    );

    /** One answer per (pack content, identifier); entries go away with the content. */
    private static final Map<PackContent, Map<String, Set<String>>> CACHE = new WeakHashMap<>();

    private PackOverrides() {}

    public static boolean vanilla(String identifier) {
        return identifier != null && identifier.startsWith("minecraft:");
    }

    /** The overlay controllers for one entity, in declaration order. */
    public static Set<String> overlayControllers(PackContent content, ClientEntity entity) {
        // Missing content, missing entity or a non-vanilla identifier all give an empty set.
        if (content == null || entity == null || !vanilla(entity.identifier())) {
            return Set.of();
        }
        // The answer is keyed by identifier, so another entity object with the same identifier in
        // the same content gets the cached set; compute runs while the lock is held.
        synchronized (CACHE) {
            return CACHE
                .computeIfAbsent(content, c -> new HashMap<>())
                .computeIfAbsent(entity.identifier(), id -> compute(content, entity));
        }
    }

    public static boolean drawsOverlays(PackContent content, String identifier) {
        ClientEntity entity = content == null || identifier == null ? null : content.entities.get(identifier);
        return entity != null && !overlayControllers(content, entity).isEmpty();
    }

    private static Set<String> compute(PackContent content, ClientEntity entity) {
        // For minecraft:pig the own controller is controller.render.pig, and any id starting with
        // controller.render.pig.v is skipped with it.
        String own = "controller.render." + entity.identifier().substring("minecraft:".length());
        Set<String> out = new LinkedHashSet<>();
        for (ClientEntity.Conditional ref : entity.renderControllers()) {
            String id = ref.name();
            RenderController controller = content.renderControllers.get(id);
            // Controllers the content does not define are skipped, as are those whose geometry is
            // geometry.default in any case and spacing.
            if (controller == null
                || BODY.contains(id)
                || id.equals(own)
                || id.startsWith(own + ".v")
                || controller.geometry().trim().equalsIgnoreCase("geometry.default")) {
                continue;
            }
            out.add(id);
        }
        // Read-only, because the same set is handed to every caller from the cache.
        return Collections.unmodifiableSet(out);
    }
}
