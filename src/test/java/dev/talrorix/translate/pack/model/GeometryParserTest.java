/*
 * Adds geometry JSON to a GeometryParser.Library in two batches. The first batch holds a legacy
 * file with a child whose parent is missing and a pair of geometries that inherit from each other.
 * get builds a geometry even with a missing parent, while getComplete returns null until the
 * parent's batch arrives. The test also checks cube and face parsing and that the inheritance
 * cycle ends.
 */
package dev.talrorix.translate.pack.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Geometry rules: legacy files, inheritance that heals when a parent arrives, cycles, cube faces. */
class GeometryParserTest {

    /**
     * The parser only produces raw entries; inheritance is resolved later by the library.
     */
    static List<GeometryParser.Raw> parse(String json) {
        return GeometryParser.parse(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void legacyInheritanceCyclesAndFaces() {
        var library = new GeometryParser.Library();
        library.addAll(parse("""
                {"format_version": "1.8.0",
                 "geometry.child:geometry.parent": {"bones": [{"name": "head", "cubes": [
                   {"origin": [0, 0, 0], "size": [1, 1, 1], "rotation": [0, 0, 0],
                    "uv": {"north": {"uv": [1, 2], "uv_size": [3, 4], "uv_rotation": -90}, "bogus": {"uv": [0, 0]}}},
                   {"origin": [0, 0, 0]}]}]},
                 "geometry.a:geometry.b": {"texturewidth": 16, "bones": [{"name": "a"}]},
                 "geometry.b:geometry.a": {"bones": [{"name": "b"}]}}"""));

        // the parent is missing: a geometry is still built with defaults, but not kept as complete
        Geometry child = library.get("GEOMETRY.CHILD");
        // An uppercase id still finds the child, and without its parent it falls back to a width
        // of 64.
        assertEquals(64, child.textureWidth());
        assertNull(library.getComplete("geometry.child"));
        var cube = child.bone("head").cubes();
        assertEquals(1, cube.size(), "a cube without size is dropped");
        // A cube whose rotation is all zeros ends up with no rotation at all.
        assertNull(cube.getFirst().rotation(), "an all-zero rotation is no rotation");
        // The "bogus" face name is ignored, leaving only north.
        assertEquals(List.of("north"), List.copyOf(cube.getFirst().faces().keySet()));
        // Worked example: a uv_rotation of -90 is normalised to 270.
        assertEquals(new Geometry.Face(1, 2, 3, 4, 270), cube.getFirst().faces().get("north"));

        // once the parent arrives the child resolves with its bones and size
        library.addAll(parse("""
                {"minecraft:geometry": [{"description": {"identifier": "geometry.parent", "texture_width": 128},
                  "bones": [{"name": "body"}, {"name": "head", "pivot": [0, 24, 0]}]}]}"""));
        Geometry healed = library.getComplete("geometry.child");
        assertNotNull(healed);
        assertEquals(128, healed.textureWidth());
        assertEquals(List.of("body", "head"), healed.bones().stream().map(Geometry.Bone::name).toList());
        // The child's head declares no pivot, so the parent's pivot y of 24 is kept through the
        // override.
        assertEquals(24f, healed.bone("head").pivot()[1], "parent keys survive a child override");

        // a cycle ends instead of recursing forever
        Geometry cyclic = library.get("geometry.a");
        // The width 16 comes from "geometry.a"; b's bone comes first, then a's, and the
        // a-to-b-to-a loop ends.
        assertEquals(16, cyclic.textureWidth());
        assertEquals(List.of("b", "a"), cyclic.bones().stream().map(Geometry.Bone::name).toList());
    }
}
