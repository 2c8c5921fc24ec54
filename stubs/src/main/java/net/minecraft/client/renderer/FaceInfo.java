// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.renderer;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

public enum FaceInfo {
    DOWN(new VertexInfo(false, false, true), new VertexInfo(false, false, false), new VertexInfo(true, false, false), new VertexInfo(true, false, true)),
    UP(new VertexInfo(false, true, false), new VertexInfo(false, true, true), new VertexInfo(true, true, true), new VertexInfo(true, true, false)),
    NORTH(new VertexInfo(true, true, false), new VertexInfo(true, false, false), new VertexInfo(false, false, false), new VertexInfo(false, true, false)),
    SOUTH(new VertexInfo(false, true, true), new VertexInfo(false, false, true), new VertexInfo(true, false, true), new VertexInfo(true, true, true)),
    WEST(new VertexInfo(false, true, false), new VertexInfo(false, false, false), new VertexInfo(false, false, true), new VertexInfo(false, true, true)),
    EAST(new VertexInfo(true, true, true), new VertexInfo(true, false, true), new VertexInfo(true, false, false), new VertexInfo(true, true, false));

    private final VertexInfo[] infos;

    FaceInfo(VertexInfo... infos) {
        this.infos = infos;
    }

    public static FaceInfo fromFacing(Direction direction) {
        return values()[direction.get3DDataValue()];
    }

    public VertexInfo getVertexInfo(int index) {
        return infos[index];
    }

    public record VertexInfo(boolean maxX, boolean maxY, boolean maxZ) {
        public Vector3f select(Vector3f from, Vector3f to) {
            return new Vector3f(maxX ? to.x() : from.x(), maxY ? to.y() : from.y(), maxZ ? to.z() : from.z());
        }
    }
}
