// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data;

import java.awt.Color;
import org.cloudburstmc.math.vector.Vector3f;

public class LocatorBarWaypoint {
    private final Integer updateFlag;
    private final Boolean visible;
    private final WorldPosition worldPosition;
    private final Integer textureId;
    private final Color color;
    private final Boolean clientPositionAuthority;
    private final Long entityUniqueId;

    public LocatorBarWaypoint(Integer updateFlag, Boolean visible, WorldPosition worldPosition, Integer textureId, Color color, Boolean clientPositionAuthority, Long entityUniqueId) {
        this.updateFlag = updateFlag;
        this.visible = visible;
        this.worldPosition = worldPosition;
        this.textureId = textureId;
        this.color = color;
        this.clientPositionAuthority = clientPositionAuthority;
        this.entityUniqueId = entityUniqueId;
    }

    public Integer getUpdateFlag() {
        return updateFlag;
    }

    public Boolean getVisible() {
        return visible;
    }

    public WorldPosition getWorldPosition() {
        return worldPosition;
    }

    public Integer getTextureId() {
        return textureId;
    }

    public Color getColor() {
        return color;
    }

    public Boolean getClientPositionAuthority() {
        return clientPositionAuthority;
    }

    public Long getEntityUniqueId() {
        return entityUniqueId;
    }

    public static final class WorldPosition {
        private final Vector3f position;
        private final int dimension;

        public WorldPosition(Vector3f position, int dimension) {
            this.position = position;
            this.dimension = dimension;
        }

        public Vector3f getPosition() {
            return position;
        }

        public int getDimension() {
            return dimension;
        }
    }
}
