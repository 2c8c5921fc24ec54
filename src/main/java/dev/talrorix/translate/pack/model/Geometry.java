package dev.talrorix.translate.pack.model;

import java.util.List;
import java.util.Map;

/**
 * One Bedrock geometry: its texture size, visible bounds and bones, each bone holding cubes,
 * locators and an optional polygon mesh.
 */
public record Geometry(
        String id,
        int textureWidth,
        int textureHeight,
        float visibleWidth,
        float visibleHeight,
        /** The {@code visible_bounds_offset} vector. */
        float[] visibleOffset,
        List<Bone> bones) {

    /** A cube with its origin, size, rotation, pivot, optional inflate/mirror, box UV and per-face UVs. */
    public record Cube(
            float[] origin,
            float[] size,
            float[] rotation,
            float[] pivot,
            Float inflate,
            Boolean mirror,
            float[] boxUv,
            Map<String, Face> faces) {
    }

    /** A per-face UV rectangle with its rotation and optional material instance. */
    public record Face(float u, float v, float width, float height, int rotation, String materialInstance) {
        /**
         * Face without a material instance.
         */
        public Face(float u, float v, float width, float height, int rotation) {
            this(u, v, width, height, rotation, null);
        }
    }

    /** A Bedrock {@code poly_mesh}: vertex positions, normals and UVs, and polygons indexing them. */
    public record PolyMesh(
            boolean normalizedUvs,
            float[][] positions,
            float[][] normals,
            float[][] uvs,
            /** Polygons as {@code [position, normal, uv]} index triplets. */
            int[][][] polys) {
    }

    /**
     * As records, Bone, Cube and the others compare their array components by reference in equals
     * and hashCode.
     */
    public record Bone(
            String name,
            /** Parent bone name. */
            String parent,
            float[] pivot,
            float[] rotation,
            boolean mirror,
            float inflate,
            boolean neverRender,
            List<Cube> cubes,
            /** Locators by name. */
            Map<String, float[]> locators,
            /** The bone's polygon mesh, if any. */
            PolyMesh polyMesh,
            String binding) {
    }

    /**
     * Linear scan returning the first case-insensitive name match, or null when none matches.
     */
    public Bone bone(String name) {
        for (Bone bone : bones) {
            if (bone.name.equalsIgnoreCase(name)) {
                return bone;
            }
        }
        return null;
    }
}
