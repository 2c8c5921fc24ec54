// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.cloudburstmc.protocol.bedrock.data.SerializableVoxelShape;

public class VoxelShapesPacket implements BedrockPacket {
    private List<SerializableVoxelShape> shapes = new ArrayList<>();
    private Map<String, Integer> nameMap = new LinkedHashMap<>();
    private int customShapeCount;

    public List<SerializableVoxelShape> getShapes() {
        return shapes;
    }

    public void setShapes(List<SerializableVoxelShape> shapes) {
        this.shapes = shapes;
    }

    public Map<String, Integer> getNameMap() {
        return nameMap;
    }

    public void setNameMap(Map<String, Integer> nameMap) {
        this.nameMap = nameMap;
    }

    public int getCustomShapeCount() {
        return customShapeCount;
    }

    public void setCustomShapeCount(int customShapeCount) {
        this.customShapeCount = customShapeCount;
    }

    @Override
    public String toString() {
        return "VoxelShapesPacket(shapes=" + shapes + ", nameMap=" + nameMap
                + ", customShapeCount=" + customShapeCount + ")";
    }
}
