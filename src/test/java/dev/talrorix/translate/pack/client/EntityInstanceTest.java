/*
 * Builds a small Bedrock pack in memory and checks how EntityInstance poses and layers one entity
 * from it. The pack holds two client entities, a geometry that inherits from another, two render
 * controllers, one animation controller and two animations. It is loaded through BedrockPack,
 * PackStack and PackContent and then advanced frame by frame. The first test checks geometry
 * merging, the move into the controller's waving state while a query is set, the sampled bone
 * values and the render layer. The second checks that an unknown geometry falls back to the
 * default, that false controllers are skipped, and that a one-shot animation holds up to its
 * length and then drops.
 */
package dev.talrorix.translate.pack.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.translate.pack.PackContent;
import dev.talrorix.translate.pack.content.BedrockPack;
import dev.talrorix.translate.pack.content.PackStack;
import dev.talrorix.translate.pack.model.Geometry;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import team.unnamed.mocha.runtime.value.Value;

/** A pack's geometry, render controller and Molang animation evaluated for one entity. */
class EntityInstanceTest {

    /**
     * Entries are written in map iteration order, and since Map.of gives no fixed order, the
     * archive's entry order can differ from run to run.
     */
    static byte[] zip(Map<String, String> files) throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The geometry file lists the child "geometry.thing" before its parent "geometry.base"; the
     * child declares only texture_width 32 and an arm bone, while the parent supplies height 16, a
     * body bone and its own arm.
     */
    static PackContent pack() throws Exception {
        byte[] bytes = zip(Map.of(
                "manifest.json", """
                        {"format_version": 2, "header": {"name": "t", "uuid": "6f0b5c3e-1d7a-4c1e-9a57-2b0f1f0e7a11", "version": [1, 0, 0]}}""",
                "entity/thing.entity.json", """
                        {"format_version": "1.10.0", "minecraft:client_entity": {"description": {
                          "identifier": "test:thing",
                          "textures": {"default": "textures/entity/thing"},
                          "geometry": {"default": "geometry.thing"},
                          "render_controllers": ["controller.render.thing"],
                          "animations": {"wave": "animation.thing.wave", "ctl": "controller.animation.thing"},
                          "scripts": {"animate": ["ctl"]}}}}""",
                "entity/once.entity.json", """
                        {"minecraft:client_entity": {"description": {
                          "identifier": "test:once",
                          "textures": {"default": "textures/entity/once"},
                          "geometry": {"default": "geometry.thing"},
                          "render_controllers": [{"controller.render.elsewhere": "1"}, {"controller.render.thing": "query.is_moving"}],
                          "animations": {"nod": "animation.thing.nod"},
                          "scripts": {"animate": ["nod"]}}}}""",
                "models/entity/thing.geo.json", """
                        {"format_version": "1.12.0", "minecraft:geometry": [
                          {"description": {"identifier": "geometry.thing:geometry.base", "texture_width": 32},
                           "bones": [{"name": "arm", "parent": "body", "pivot": [0, 10, 0],
                                      "cubes": [{"origin": [-1, 0, -1], "size": [2, 10, 2], "uv": [0, 0]}]}]},
                          {"description": {"identifier": "geometry.base", "texture_width": 64, "texture_height": 16},
                           "bones": [{"name": "body", "pivot": [0, 0, 0]}, {"name": "arm", "pivot": [9, 9, 9]}]}]}""",
                "render_controllers/thing.rc.json", """
                        {"format_version": "1.8.0", "render_controllers": {"controller.render.thing": {
                          "geometry": "Geometry.default", "textures": ["Texture.default"],
                          "part_visibility": [{"arm": "query.is_moving"}]},
                          "controller.render.elsewhere": {"geometry": "'geometry.none'", "textures": ["Texture.default"]}}}""",
                "animation_controllers/thing.ac.json", """
                        {"format_version": "1.10.0", "animation_controllers": {"controller.animation.thing": {
                          "states": {"default": {"transitions": [{"waving": "query.is_moving"}]},
                                     "waving": {"animations": ["wave"]}}}}}""",
                "animations/thing.animation.json", """
                        {"format_version": "1.8.0", "animations": {"animation.thing.wave": {"loop": true,
                          "animation_length": 1.0,
                          "bones": {"arm": {"rotation": ["math.sin(query.anim_time * 90) * 10", 0, 0],
                                            "position": {"0": [0, 0, 0], "1": [0, 4, 0]}}}},
                          "animation.thing.nod": {"animation_length": 0.5, "bones": {"head": {"rotation": [10, 0, 0]}}}}}"""));
        // The stack holds just this one pack, and its content is built for the "en_us" language.
        var stack = new PackStack(List.of(BedrockPack.open(bytes, null, null, null, UUID.randomUUID(), "1.0.0")));
        return PackContent.build(stack, "en_us");
    }

    @Test
    void packEntityIsPosedByItsMolangAnimation() throws Exception {
        PackContent content = pack();
        // Client entities are keyed by the identifier in their description.
        var definition = content.entities.get("test:thing");
        assertNotNull(definition, "client entity read from the pack");

        // geometry with inheritance: the child's arm overrides the parent's, body comes from the parent
        Geometry geometry = content.geometries.get("geometry.thing");
        // Width 32 comes from the child and height 16 only from the parent. The parent's bones
        // come first, and the child's arm replaces the parent's arm, giving a pivot of (0, 10, 0)
        // instead of (9, 9, 9).
        assertEquals(32, geometry.textureWidth());
        assertEquals(16, geometry.textureHeight());
        assertEquals(List.of("body", "arm"), geometry.bones().stream().map(Geometry.Bone::name).toList());
        assertEquals("body", geometry.bone("arm").parent());
        assertEquals(10f, geometry.bone("arm").pivot()[1]);
        assertEquals(1, geometry.bone("arm").cubes().size());

        // instance.query() is called inside the Runnable built from it, so the Runnable is created
        // only after the instance exists.
        var instance = new EntityInstance(7, definition, content);
        // Setting query.is_moving to 1 on each frame drives both the animation controller's
        // transition to "waving" and the arm's part visibility in the render controller.
        Runnable moving = () -> instance.query("is_moving", Value.of(1.0));
        // first frame: the controller enters "waving" (delta 0), second frame a quarter second in
        assertTrue(instance.advance(moving, 0.0, 0.0, 400_000L) > 0);
        // The second frame sets anim_time to 0.25, which the expected values below use.
        instance.advance(moving, 0.25, 0.25, 400_000L);
        assertTrue(instance.finished());

        float[] arm = instance.pose().bones.get("arm");
        assertNotNull(arm, "the wave animation posed the arm");
        // Worked example: sin(0.25 × 90 = 22.5 degrees) is about 0.3827, times 10 gives about
        // 3.827.
        assertEquals(Math.sin(Math.toRadians(0.25 * 90)) * 10, arm[0], 1e-3, "rotation x = math.sin(anim_time * 90) * 10");
        // Position keys are [0, 0, 0] at 0 and [0, 4, 0] at 1, so a quarter second in gives 0.25 ×
        // 4 = 1.
        assertEquals(1.0f, arm[4], 1e-4, "position y lerped a quarter of the way to 4");
        assertEquals(1.0f, arm[6]);

        var layer = instance.layers().getFirst();
        assertEquals("geometry.thing", layer.geometry());
        assertEquals("textures/entity/thing", layer.texture());
        // The arm is visible because is_moving was 1 when the condition was evaluated.
        assertEquals(List.of(Map.entry("arm", true)), layer.visibility());
    }

    @Test
    void onceAnimationEndsAndControllersFallBack() throws Exception {
        PackContent content = pack();
        // This entity lists "controller.render.elsewhere" with condition "1" and
        // "controller.render.thing" with condition query.is_moving.
        var instance = new EntityInstance(8, content.entities.get("test:once"), content);
        // No query is set, so the "thing" controller's is_moving condition is false and only the
        // "elsewhere" controller yields a layer.
        Runnable still = () -> { };
        instance.advance(still, 0.0, 0.0, 400_000L);
        // the unknown geometry falls back to the entity's default; the controller whose condition is false is skipped
        assertEquals(List.of("geometry.thing"), instance.layers().stream().map(EntityInstance.Layer::geometry).toList());
        assertEquals("controller.render.elsewhere", instance.layers().getFirst().controller());
        // The nod animation sets a constant rotation x of 10 on "head", and the pose keeps it even
        // though the geometry has no head bone.
        assertEquals(10f, instance.pose().bones.get("head")[0]);
        // a non-looping animation still poses exactly at its length, and stops once past it
        instance.advance(still, 0.5, 0.5, 400_000L);
        assertEquals(10f, instance.pose().bones.get("head")[0]);
        instance.advance(still, 0.75, 0.25, 400_000L);
        assertNull(instance.pose().bones.get("head"));
    }
}
