/*
 * Builds a plain-text report of one client entity or attachable from the read packs and returns it
 * as a list of lines. describe finds the definition and prints its materials with their resolved
 * kinds, textures, geometry and animations. It then walks each render controller the entity names,
 * and for each complete geometry groups the bones by the material that controller assigns them.
 * Last, it lists every distinct geometry with per-bone details. The helpers only read the pack
 * content and build strings; nothing is stored between calls.
 */
package dev.talrorix.translate.pack;

import dev.talrorix.translate.pack.client.PackMaterials;
import dev.talrorix.translate.pack.model.ClientEntity;
import dev.talrorix.translate.pack.model.Geometry;
import dev.talrorix.translate.pack.model.RenderController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Describes a client entity from the packs, for {@code /talrorix packinfo entity}. */
final class PackEntityReport {
    /**
     * Cap on bone lines per geometry. A geometry with more bones gets the first 64 followed by a
     * single "..." line.
     */
    private static final int MAX_BONES = 64;

    private PackEntityReport() {}

    static List<String> describe(PackContent content, String identifier) {
        List<String> out = new ArrayList<>();
        // The identifier is trimmed and lower-cased in the root locale before lookup, so " Foo:Bar
        // " looks up "foo:bar" and a null identifier looks up the empty string.
        String id = identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
        // Entities are tried before attachables, so an identifier defined as both is reported as
        // the entity.
        ClientEntity entity = content.entities.get(id);
        if (entity == null) {
            entity = content.attachables.get(id);
        }
        if (entity == null) {
            // The miss message counts entities only, not attachables.
            out.add("No client entity or attachable " + id + " in the packs ("
                    + content.entities.size() + " entities).");
            return out;
        }

        out.add("Client entity " + entity.identifier());
        out.add("  materials " + entity.materials() + " -> kinds "
                + kinds(content, entity.materials().values()));
        out.add("  textures " + entity.textures());
        out.add("  geometry " + entity.geometries());
        out.add("  animations " + entity.animations().size() + ", animate "
                + entity.animate().stream().map(ClientEntity.Conditional::name).toList());
        // For identifiers the overrides treat as vanilla, a note says Java keeps its own model and
        // lists which pack controllers, if any, are drawn over it.
        if (PackOverrides.vanilla(entity.identifier())) {
            Set<String> overlays = PackOverrides.overlayControllers(content, entity);
            out.add("  vanilla entity: Java draws its own model"
                    + (overlays.isEmpty() ? "; no pack controller is drawn over it"
                    : "; drawn over it: " + overlays));
        }

        // An entity that names no render controllers is shown as if it named the default
        // controller with no condition, so the per-bone material grouping still appears.
        List<ClientEntity.Conditional> controllers = entity.renderControllers().isEmpty()
                ? List.of(new ClientEntity.Conditional(RenderController.DEFAULT.id(), "")) : entity.renderControllers();
        for (ClientEntity.Conditional reference : controllers) {
            RenderController controller = content.renderControllers.get(reference.name());
            String condition = reference.condition().isBlank() ? "" : " if " + reference.condition();
            // The packs are searched first, so a pack controller shadows a built-in one of the
            // same id.
            if (controller == null) {
                // Not in the packs: fall back to a built-in controller of that name.
                controller = RenderController.builtin(reference.name());
            }
            // A name found in neither the packs nor the built-ins gets one line and no bone
            // grouping, because of the continue.
            if (controller == null) {
                out.add("  controller " + reference.name() + condition
                        + ": not in the packs (vanilla, fetched from bedrock-samples when drawn)");
                continue;
            }
            out.add("  controller " + controller.id() + condition
                    + ": geometry " + controller.geometry()
                    + ", textures " + controller.textures()
                    + ", materials " + controller.materials()
                    + (controller.partVisibility().isEmpty() ? "" : ", part_visibility " + controller.partVisibility())
                    + (controller.uvAnim() == null ? "" : ", uv_anim")
                    + (controller.ignoreLighting() ? ", ignore_lighting" : "")
                    + (controller.hurtColor() == null ? "" : ", is_hurt_color")
                    + (controller.fireColor() == null ? "" : ", on_fire_color")
                    + (controller.filterLighting() ? ", filter_lighting" : "")
                    + (controller.lightMultiplier() == null ? "" : ", light_color_multiplier"));
            // The set drops geometry ids that several keys map to while keeping first-seen order.
            // Geometries whose full parent chain does not resolve are skipped silently here and
            // reported in the listing below.
            for (String geometryId : new LinkedHashSet<>(entity.geometries().values())) {
                Geometry geometry = content.geometries.getComplete(geometryId);
                if (geometry == null) {
                    continue;
                }
                for (Map.Entry<String, Set<String>> group : groups(entity, controller, geometry).entrySet()) {
                    out.add("    " + geometryId + " bones " + group.getValue() + " -> " + group.getKey()
                            + " (" + describe(PackMaterials.resolve(group.getKey(), content)) + ")");
                }
            }
        }

        // The second pass lists each distinct geometry once, independent of the controllers.
        for (String geometryId : new LinkedHashSet<>(entity.geometries().values())) {
            Geometry geometry = content.geometries.getComplete(geometryId);
            if (geometry == null) {
                out.add("  " + geometryId + ": "
                        + (content.geometries.get(geometryId) == null ? "missing" : "its parent geometry is missing"));
                continue;
            }
            out.add("  " + geometryId + ": texture " + geometry.textureWidth() + "x" + geometry.textureHeight()
                    + ", " + geometry.bones().size() + " bones");
            int listed = 0;
            for (Geometry.Bone bone : geometry.bones()) {
                // The check compares before incrementing. With 64 bones all 64 are printed and no
                // ellipsis appears; with 65 bones, 64 are printed and the 65th iteration adds
                // "..." and stops.
                if (listed++ >= MAX_BONES) {
                    out.add("    ...");
                    break;
                }
                out.add("    " + bone(bone));
            }
        }
        return out;
    }

    /**
     * Maps each material name, in iteration order, to the description of what PackMaterials
     * resolves it to.
     */
    private static Map<String, String> kinds(PackContent content, Iterable<String> materials) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String material : materials) {
            out.put(material, describe(PackMaterials.resolve(material, content)));
        }
        return out;
    }

    /**
     * Prints the kind followed by each set flag in fixed order, so a material with glint and
     * multiple textures prints its kind followed by "+glint+layers".
     */
    private static String describe(PackMaterials.Material material) {
        return material.kind()
                + (material.glint() ? "+glint" : "")
                + (material.multiTexture() ? "+layers" : "")
                + (material.uvAnim() ? "+uv_anim" : "");
    }

    /**
     * Groups the bone names by the material they resolve to, in order of first appearance. The
     * last matching pattern wins; a bone matching none goes under the empty material.
     */
    private static Map<String, Set<String>> groups(ClientEntity entity, RenderController controller, Geometry geometry) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (Geometry.Bone bone : geometry.bones()) {
            String material = "";
            for (Map.Entry<String, String> pattern : controller.materials()) {
                if (RenderController.matches(pattern.getKey(), bone.name())) {
                    // The controller's value is an expression, not a material name, so it is
                    // resolved against the entity before grouping.
                    material = material(entity, pattern.getValue());
                }
            }
            // Group order follows the first bone that lands in each material.
            out.computeIfAbsent(material, k -> new LinkedHashSet<>()).add(bone.name());
        }
        return out;
    }

    /**
     * An expression starting with "material." (prefix matched case-insensitively, nine characters)
     * is looked up in the entity's materials by case-insensitive key. For example,
     * "Material.Default" against {default -> entity_alphatest} yields "entity_alphatest". Any
     * other expression, or a name with no matching key, is returned trimmed as written.
     */
    private static String material(ClientEntity entity, String expression) {
        String trimmed = expression.trim();
        if (trimmed.regionMatches(true, 0, "material.", 0, 9)) {
            String name = trimmed.substring(9);
            for (Map.Entry<String, String> entry : entity.materials().entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
        }
        return trimmed;
    }

    /**
     * A cube counts as flat when any of its three size components is zero. The listed face names
     * are the union over all cubes, in first-seen order.
     */
    private static String bone(Geometry.Bone bone) {
        int flat = 0;
        Set<String> faces = new LinkedHashSet<>();
        for (Geometry.Cube cube : bone.cubes()) {
            if (cube.size()[0] == 0 || cube.size()[1] == 0 || cube.size()[2] == 0) {
                flat++;
            }
            if (cube.faces() != null) {
                faces.addAll(cube.faces().keySet());
            }
        }
        StringBuilder line = new StringBuilder(bone.name());
        if (bone.parent() != null) {
            line.append(" (in ").append(bone.parent()).append(')');
        }
        line.append(": ").append(bone.cubes().size()).append(" cubes");
        if (flat > 0) {
            line.append(", ").append(flat).append(" flat");
        }
        if (!faces.isEmpty()) {
            line.append(", faces ").append(faces);
        }
        if (bone.polyMesh() != null) {
            line.append(", poly mesh");
        }
        if (bone.neverRender()) {
            line.append(", never rendered");
        }
        if (bone.binding() != null) {
            line.append(", bound to ").append(bone.binding());
        }
        if (!bone.locators().isEmpty()) {
            line.append(", locators ").append(bone.locators().keySet());
        }
        return line.toString();
    }
}
