// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose initialPose) {
        this.initialPose = initialPose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void resetPoseTree() {
        resetPose();
        for (ModelPart child : children.values()) child.resetPoseTree();
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart getChildOrEmpty(String name) {
        ModelPart child = children.get(name);
        return child != null ? child : new ModelPart(List.of(), Map.of());
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) {
        public Polygon(Vertex[] vertices, float u0, float v0, float u1, float v1, float textureWidth,
                float textureHeight, boolean mirror, Direction direction) {
            this(remapped(vertices, u0 / textureWidth, v0 / textureHeight, u1 / textureWidth, v1 / textureHeight, mirror),
                    normal(direction, mirror));
        }

        private static Vertex[] remapped(Vertex[] vertices, float u0, float v0, float u1, float v1, boolean mirror) {
            Vertex[] out = new Vertex[vertices.length];
            float[][] uvs = {{u1, v0}, {u0, v0}, {u0, v1}, {u1, v1}};
            for (int i = 0; i < vertices.length; i++) {
                float[] uv = uvs[i % 4];
                out[mirror ? vertices.length - 1 - i : i] = vertices[i].remap(uv[0], uv[1]);
            }
            return out;
        }

        private static Vector3f normal(Direction direction, boolean mirror) {
            Vector3f normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
            if (mirror) normal.mul(-1.0F, 1.0F, 1.0F);
            return normal;
        }
    }

    public static final class Cube {
        public final Polygon[] polygons;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                float growX, float growY, float growZ, boolean mirror, float textureWidth, float textureHeight,
                Set<Direction> visibleFaces) {
            // A mirrored cube keeps x0 as its low x edge here; the game's Cube swaps the two x
            // edges when mirror is set.
            float x0 = x - growX;
            float y0 = y - growY;
            float z0 = z - growZ;
            float x1 = x + width + growX;
            float y1 = y + height + growY;
            float z1 = z + depth + growZ;
            List<Polygon> faces = new ArrayList<>();
            for (Direction direction : Direction.values()) {
                if (!visibleFaces.contains(direction)) continue;
                Vertex[] corners = corners(direction, x0, y0, z0, x1, y1, z1);
                float u0 = texU;
                float v0 = texV;
                // Every visible face gets the same texture rectangle here: across to the larger of
                // width and depth, down to the larger of height and depth, and at least 1 each
                // way. The game's Cube instead lays the faces side by side around texU, texV, each
                // face sized by its own edges. Example: texU 0, texV 0, width 8, height 8 and
                // depth 4 give every face u 0 to 8 and v 0 to 8.
                float u1 = texU + Math.max(1.0F, Math.max(width, depth));
                float v1 = texV + Math.max(1.0F, Math.max(height, depth));
                faces.add(new Polygon(corners, u0, v0, u1, v1, textureWidth, textureHeight, mirror, direction));
            }
            this.polygons = faces.toArray(new Polygon[0]);
        }

        private static Vertex[] corners(Direction direction, float x0, float y0, float z0, float x1, float y1, float z1) {
            return switch (direction) {
                case DOWN -> quad(x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0);
                case UP -> quad(x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1);
                case NORTH -> quad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
                case SOUTH -> quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
                case WEST -> quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
                case EAST -> quad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
            };
        }

        private static Vertex[] quad(float... c) {
            Vertex[] out = new Vertex[4];
            for (int i = 0; i < 4; i++) out[i] = new Vertex(c[i * 3], c[i * 3 + 1], c[i * 3 + 2], 0.0F, 0.0F);
            return out;
        }
    }
}
