// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.biome;

import java.util.*;

public class BiomeDefinitionData {
    private final Integer id;
    private final float temperature;
    private final float downfall;
    private final float redSporeDensity;
    private final float blueSporeDensity;
    private final float ashDensity;
    private final float whiteAshDensity;
    private final float depth;
    private final float scale;
    private final int mapWaterColor;
    private final boolean rain;
    private final List<String> tags;

    public BiomeDefinitionData(Integer id, float temperature, float downfall, float redSporeDensity, float blueSporeDensity, float ashDensity, float whiteAshDensity, float depth, float scale, int mapWaterColor, boolean rain, List<String> tags) {
        this.id = id;
        this.temperature = temperature;
        this.downfall = downfall;
        this.redSporeDensity = redSporeDensity;
        this.blueSporeDensity = blueSporeDensity;
        this.ashDensity = ashDensity;
        this.whiteAshDensity = whiteAshDensity;
        this.depth = depth;
        this.scale = scale;
        this.mapWaterColor = mapWaterColor;
        this.rain = rain;
        this.tags = tags;
    }

    public Integer getId() {
        return id;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public float getRedSporeDensity() {
        return redSporeDensity;
    }

    public float getBlueSporeDensity() {
        return blueSporeDensity;
    }

    public float getAshDensity() {
        return ashDensity;
    }

    public float getWhiteAshDensity() {
        return whiteAshDensity;
    }

    public float getDepth() {
        return depth;
    }

    public float getScale() {
        return scale;
    }

    public int getMapWaterColor() {
        return mapWaterColor;
    }

    public boolean isRain() {
        return rain;
    }

    public List<String> getTags() {
        return tags;
    }
}
