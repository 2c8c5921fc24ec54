package dev.talrorix.translate.pack.client;

import dev.talrorix.translate.pack.model.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Groups a geometry's bones by the bone that binds them: an explicitly assigned bone or one claimed by an owner.
 *
 * <p>Pure on purpose: no Minecraft types.
 */
final class BoneBindings {
    /** A Bedrock rig never parent-chains anywhere near this deep. */
    private static final int MAX_DEPTH = 64;

    /**
     * One group of bones sharing a binding root.
     *
     * @param root       topmost bound bone of the group, or empty when nothing binds it
     * @param target     id to bind, or {@code null} when nothing binds the group
     * @param local      whether the binding came from an explicit assignment
     * @param bones      lowercase names of every bone in the group
     * @param ancestors  {@code root}'s parent chain
     */
    record Group(String root, @Nullable String target, boolean local, Set<String> bones, Set<String> ancestors) {}

    private BoneBindings() {}

    /**
     * Partitions the geometry's bones into groups. Each bone walks up its parent chain and joins the first bone
     * that is explicitly assigned or claimed by {@code owner}.
     *
     * @param explicit bone to target, as assigned
     * @param owner    whether a bone name is claimed by itself
     */
    static List<Group> groups(Geometry geometry, Map<String, String> explicit, Predicate<String> owner) {
        // Both names are lowercased, so explicit keys and owner tests only ever see lowercase bone
        // names.
        Map<String, String> parents = new HashMap<>();
        for (Geometry.Bone bone : geometry.bones())
            parents.put(bone.name().toLowerCase(Locale.ROOT),
                    bone.parent() == null ? null : bone.parent().toLowerCase(Locale.ROOT));

        Map<String, Group> out = new LinkedHashMap<>();
        for (Geometry.Bone bone : geometry.bones()) {
            String name = bone.name().toLowerCase(Locale.ROOT);
            String root = "", target = null;
            boolean local = false;
            int depth = 0;
            for (String cur = name; cur != null && depth < MAX_DEPTH; depth++) {
                String assigned = explicit.get(cur);
                // An explicit assignment beats an owner claim on the same bone. A blank assignment
                // is ignored.
                if (assigned != null && !assigned.isBlank()) {
                    root = cur;
                    target = assigned.toLowerCase(Locale.ROOT);
                    local = true;
                    break;
                }
                if (owner.test(cur)) {
                    root = cur;
                    target = cur;
                    break;
                }
                String parent = parents.get(cur);
                // The walk stops at a self-parent, at a parent no bone declares, or after
                // MAX_DEPTH steps.
                cur = parent != null && !parent.equals(cur) && parents.containsKey(parent) ? parent : null;
            }
            // Unbound bones all get root "" and a null target, so they share one group.
            final String chosenTarget = target, chosenRoot = root;
            final boolean chosenLocal = local;
            // The first bone to reach a root creates its group. Bones are added in geometry order.
            out.computeIfAbsent(root, ignored -> new Group(chosenRoot, chosenTarget, chosenLocal, new LinkedHashSet<>(), ancestors(chosenRoot, parents)))
                    .bones().add(name);
        }
        return new ArrayList<>(out.values());
    }

    /** The parent chain above {@code root}, nearest first; empty for an empty root. */
    private static Set<String> ancestors(String root, Map<String, String> parents) {
        Set<String> out = new LinkedHashSet<>();
        String cur = root.isEmpty() ? null : parents.get(root);
        // Unlike the walk in groups, this includes a parent name that no bone declares. The add
        // check stops a cycle.
        for (int depth = 0; cur != null && depth < MAX_DEPTH && out.add(cur); depth++) cur = parents.get(cur);
        return out;
    }
}
